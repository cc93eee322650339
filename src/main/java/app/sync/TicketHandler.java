package app.sync;

import app.core.EventHandler;

/**
 * Marker interface, adding nothing to EventHandler.
 */
public interface TicketHandler extends EventHandler
{
}
