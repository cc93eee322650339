/*
 * Pairs a long with the h_2 taken once from factory.d() at construction. a() returns the bytes
 * that h_2 produces for the long, and b() returns it boxed as a Long.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.h_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a_2;

public final class d_2 implements a_2 {

    public final long a;
    public final h_2 b;

    public d_2(long value, com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a_2 factory) {
        this.a = value;
        this.b = factory.d();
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
