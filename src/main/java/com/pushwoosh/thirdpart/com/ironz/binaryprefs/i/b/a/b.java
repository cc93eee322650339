/*
 * Pairs a float with the f_2 taken once from factory.b() at construction. a() returns the bytes
 * that f_2 produces for the float, and b() returns the float boxed as a Float.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a_2;

public final class b implements a_2 {

    public final float a;
    public final com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.f_2 b;

    public b(float value, com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a_2 factory) {
        this.a = value;
        this.b = factory.b();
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
