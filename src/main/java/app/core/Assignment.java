package app.core;

/**
 * A user of the engine; app.sync.TicketSync implements it.
 */
public interface Assignment extends EventSource
{
}
