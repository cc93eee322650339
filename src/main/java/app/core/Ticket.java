package app.core;

/**
 * A location share as the engine's users see it; app.sync.Ticket implements it.
 */
public interface Ticket extends EventSource
{
}
