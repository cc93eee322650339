package app.core;

import app.location.api.Component;

/**
 * Receives the engine's events. The source is the object whose listeners are notified; type is the
 * event category and flags its bits; data is the object the event is about.
 */
public interface Event extends Component
{
    void onEvent(EventSource source, int type, int flags, Object data);
}
