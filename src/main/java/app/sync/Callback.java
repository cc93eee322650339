package app.sync;

import app.core.EventSource;

/**
 * Marker interface that adds nothing to EventSource.
 */
public interface Callback extends EventSource
{
}
