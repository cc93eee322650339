package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a;

/**
 * Integer serializer of the preferences library that the push SDK bundles: the flag byte, then the four bytes, big-endian.
 */
public final class g_2 {

    public static final byte FLAG = -7;

    public byte[] a(int value) {
        return new byte[]{FLAG, (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
