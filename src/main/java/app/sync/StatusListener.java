package app.sync;

import app.core.ConnectionTarget;

/**
 * Adds no members to ConnectionTarget and serves only as a distinct type.
 */
public interface StatusListener extends ConnectionTarget {
}
