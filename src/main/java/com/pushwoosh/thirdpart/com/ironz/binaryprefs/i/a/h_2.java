package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a;

/**
 * Long serializer of the preferences library that the push SDK bundles: the flag byte, then the eight bytes, big-endian.
 */
public final class h_2 {

    public static final byte FLAG = -8;

    public byte[] a(long value) {
        byte[] bytes = new byte[9];
        bytes[0] = FLAG;
        for (int i = 8; i > 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }
}
