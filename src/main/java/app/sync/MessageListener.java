package app.sync;

import app.api.EventSource;

/**
 * Adds no members to EventSource.
 */
public interface MessageListener extends EventSource {
}
