/*
 * Pairs a String with the k_2 taken once from factory.e() at construction. a() returns the bytes
 * that k_2 produces for the string, and b() returns the string unchanged.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.k_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a_2;

public final class e_2 implements a_2 {

    public final String a;
    public final k_2 b;

    public e_2(String value, com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a_2 factory) {
        this.a = value;
        this.b = factory.e();
    }

    @Override
    public byte[] a() {
        return b.a(a);
    }

    @Override
    public Object b() {
        return a;
    }
}
