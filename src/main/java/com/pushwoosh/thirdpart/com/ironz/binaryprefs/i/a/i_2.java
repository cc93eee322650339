/*
 * Holds eleven collaborators fixed at construction and hands all of them to a new
 * com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.a.b on every a(key, value) call, which does
 * the actual work on the key and bytes. The a(byte) check lets a caller test a flag byte before
 * passing the data on.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a;

public final class i_2 {

    public final a_2 a;
    public final c_2 b;
    public final b c;
    public final d_2 d;
    public final e_2 e;
    public final f_2 f;
    public final g_2 g;
    public final h_2 h;
    public final j_2 i;
    public final k_2 j;
    public final com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.b k;

    public i_2(
            a_2 serializerA,
            c_2 serializerB,
            b serializerC,
            d_2 serializerD,
            e_2 serializerE,
            f_2 floatSerializer,
            g_2 intSerializer,
            h_2 longSerializer,
            j_2 serializerI,
            k_2 stringSerializer,
            com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.b serializerK) {
        this.a = serializerA;
        this.b = serializerB;
        this.c = serializerC;
        this.d = serializerD;
        this.e = serializerE;
        this.f = floatSerializer;
        this.g = intSerializer;
        this.h = longSerializer;
        this.i = serializerI;
        this.j = stringSerializer;
        this.k = serializerK;
    }

    /**
     * Nothing is cached: each call builds a fresh object from the eleven fields, passed in
     * constructor order, and returns whatever its a(key, value) yields.
     */
    public com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.a_2 a(String key, byte[] value) {
        return new com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a.a.b(
                a,
                b,
                c,
                d,
                e,
                f,
                g,
                h,
                i,
                j,
                k)
                .a(key, value);
    }

    // -11 is the flag byte this factory recognizes
    public boolean a(byte id) {
		// Any other byte, 0 included, gives false.
		return id == -11;
	}
}
