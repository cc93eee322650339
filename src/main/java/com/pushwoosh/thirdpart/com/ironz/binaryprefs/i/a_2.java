package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.f_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.g_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.h_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.k_2;

/**
 * Hands out the preferences library's serializers, one per value type.
 */
public final class a_2 {

    private final f_2 floatSerializer = new f_2();
    private final g_2 intSerializer = new g_2();
    private final h_2 longSerializer = new h_2();
    private final k_2 stringSerializer = new k_2();

    public f_2 b() {
        return floatSerializer;
    }

    public g_2 c() {
        return intSerializer;
    }

    public h_2 d() {
        return longSerializer;
    }

    public k_2 e() {
        return stringSerializer;
    }
}
