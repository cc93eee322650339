/*
 * A Runnable whose run method does nothing.
 */
package app.device;

public final class NoopRunnable implements Runnable {

    public NoopRunnable() {
    }

    public void run() {
    }
}
