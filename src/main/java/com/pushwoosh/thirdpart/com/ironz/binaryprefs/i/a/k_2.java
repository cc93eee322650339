package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a;

/**
 * String serializer of the preferences library that the push SDK bundles: the flag byte, then the UTF-8 bytes.
 */
public final class k_2 {

    public static final byte FLAG = -10;

    public byte[] a(String value) {
        byte[] text = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] bytes = new byte[text.length + 1];
        bytes[0] = FLAG;
        System.arraycopy(text, 0, bytes, 1, text.length);
        return bytes;
    }
}
