package app.core;

import app.location.api.Handler2;

/**
 * An action kept by the engine's TriggersManager: when it fires and its condition holds, a clone of
 * its ticket is sent if its send flag is set. The type picks what fires it: 1 a geofence, 2 a time,
 * 3 a ticket's ETA, 4 arrival at a ticket's destination, 5 departure, 6 and 7 the server's geofence
 * and ETA triggers.
 */
public interface Trigger extends Handler2
{
    String getId();

    int getType();

    Ticket getTicket();

    boolean isSendFlag();

    Condition getCondition();
}
