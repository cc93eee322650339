package app.sync;

import app.event.ConnectionTarget;

/**
 * Adds nothing to ConnectionTarget and serves as a distinct type.
 */
public interface NavListener extends ConnectionTarget {
}
