/*
 * Pairs an int with the g_2 taken once from factory.c() at construction. a() returns the bytes
 * that g_2 produces for the int, and b() returns it boxed as an Integer.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.g_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b.a_2;

public final class c_2 implements a_2 {

    public final int a;
    public final g_2 b;

    public c_2(int value, com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a_2 factory) {
        this.a = value;
        this.b = factory.c();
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
