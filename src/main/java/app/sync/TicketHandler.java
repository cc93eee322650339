package app.sync;

import app.core.EventSource;

/**
 * Marker interface, adding nothing to EventSource.
 */
public interface TicketHandler extends EventSource
{
}
