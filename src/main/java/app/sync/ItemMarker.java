package app.sync;

import app.core.EventSource;

/**
 * Marks a connection target type and adds no methods.
 */
public interface ItemMarker extends EventSource
{
    // No required methods.
}
