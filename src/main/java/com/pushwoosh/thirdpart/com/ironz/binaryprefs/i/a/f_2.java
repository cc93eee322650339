package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a;

/**
 * Float serializer of the preferences library that the push SDK bundles: the flag byte, then the float's IEEE 754 bits, big-endian.
 */
public final class f_2 {

    public static final byte FLAG = -6;

    public byte[] a(float value) {
        int bits = Float.floatToIntBits(value);
        return new byte[]{FLAG, (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits};
    }
}
