/*
 * Declares submission of a Runnable or a Callable, each returning an a handle.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.j;

import java.util.concurrent.Callable;

public interface c_2 {

    a a(Runnable command);
    
    a a(Callable<?> task);
}
