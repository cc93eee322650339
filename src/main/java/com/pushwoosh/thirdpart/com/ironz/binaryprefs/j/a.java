package com.pushwoosh.thirdpart.com.ironz.binaryprefs.j;

import java.util.concurrent.Future;

/**
 * A submitted preferences task: waits for it and hands a failure to the exception handler.
 */
public final class a {

    private final Future<?> future;
    private final com.pushwoosh.thirdpart.com.ironz.binaryprefs.c.c_2 handler;

    public a(Future<?> future, com.pushwoosh.thirdpart.com.ironz.binaryprefs.c.c_2 handler) {
        this.future = future;
        this.handler = handler;
    }

    /**
     * Blocks until the task has run; false when it failed.
     */
    public boolean a() {
        try {
            future.get();
            return true;
        } catch (Exception e) {
            handler.a(e);
            return false;
        }
    }
}
