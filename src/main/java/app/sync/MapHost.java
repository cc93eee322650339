/*
 * Marks session hosts; adds nothing to MessageListener.
 */
package app.sync;

public interface MapHost extends MessageListener {
}
