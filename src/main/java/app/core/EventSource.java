package app.core;

import app.location.api.ItemCollection;

/**
 * An object that has listeners. It is a listener itself: an event is fired by calling onEvent on
 * the source, which passes it on to every listener added here.
 */
public interface EventSource extends Event
{
    boolean addListener(Event listener);

    boolean removeListener(Event listener);

    ItemCollection<Event> getListeners();

    /**
     * Keeps a value under a numeric key alongside the listeners.
     */
    void setProperty(long key, Object value);
}
