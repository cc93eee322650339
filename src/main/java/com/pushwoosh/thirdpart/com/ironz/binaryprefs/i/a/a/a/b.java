package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.a;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.a_2;

/**
 * Reads a stored persistable: the flag byte -11, then the fields, big-endian, as the class
 * registered for the key reads them.
 */
public final class b {

    private final com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.b registry;

    public b(com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a_2 booleanSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.c_2 byteSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.b byteArraySerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.d_2 charSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.e_2 doubleSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.f_2 floatSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.g_2 intSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.h_2 longSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.j_2 shortSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.k_2 stringSerializer,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.b registry) {
        this.registry = registry;
    }

    public a_2 a(String key, byte[] value) {
        if (value.length == 0 || value[0] != -11) {
            throw new IllegalArgumentException("No persistable stored under " + key);
        }
        Class<? extends a_2> type = registry.a(key);
        if (type == null) {
            throw new IllegalStateException("No persistable class registered for " + key);
        }
        try {
            a_2 persistable = type.getDeclaredConstructor().newInstance();
            persistable.a(new DataInputStream(new ByteArrayInputStream(value, 1, value.length - 1)));
            return persistable;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the persistable under " + key, e);
        }
    }
}
