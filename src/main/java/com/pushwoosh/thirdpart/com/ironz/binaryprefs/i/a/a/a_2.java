package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a;

import java.io.DataInput;
import java.io.IOException;

/**
 * A preference value of the app's own class, stored under a key of the registry.
 */
public interface a_2 {

    /**
     * Reads the fields back in the order they were written.
     */
    void a(DataInput in) throws IOException;
}
