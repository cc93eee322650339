package app.sync;

import app.core.ServiceEvents;

/**
 * Declares no members of its own beyond ServiceEvents.
 */
public interface ServiceListener extends ServiceEvents
{
}
