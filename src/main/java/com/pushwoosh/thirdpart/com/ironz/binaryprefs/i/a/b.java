package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a;

/**
 * Byte array serializer of the preferences library that the push SDK bundles. The files here only hand
 * it on to the persistable reader.
 */
public final class b {
}
