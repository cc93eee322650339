package app.sync;

import app.core.EventSource;

/**
 * Marker type that adds nothing to EventSource.
 */
public interface EventSink extends EventSource
{
}
