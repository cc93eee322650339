package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.b;

/**
 * One preference value ready to be stored.
 */
public interface a_2 {

    /**
     * The value serialized, flag byte first.
     */
    byte[] a();

    /**
     * The value itself.
     */
    Object b();
}
