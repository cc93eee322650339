package app.sync;

import app.core.Event;
import app.core.EventSource;

/**
 * Listens to the card manager: when a card is added or removed (event 21, flags 2 and 4) the
 * requests that change queued are sent at once.
 */
public class SyncObserver implements Event
{
    public MapHost host;

    @Override
    public void onEvent(EventSource source, int type, int flags, Object data)
    {
        if ((21 == type) && (0 != (flags & 6)) && (host != null)) {
            ((Session2) host).jobQueue.flush();
        }
    }
}
