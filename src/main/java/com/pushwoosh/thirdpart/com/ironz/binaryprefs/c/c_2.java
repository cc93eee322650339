package com.pushwoosh.thirdpart.com.ironz.binaryprefs.c;

/**
 * Receives the exceptions of the preferences library's background tasks.
 */
public interface c_2 {

    void a(Exception e);
}
