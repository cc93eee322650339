package app.sync;

import app.core.EventSource;

/**
 * Marker interface that adds no members to EventSource.
 */
public interface Observer extends EventSource
{
}
