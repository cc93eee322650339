package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.SortableVector;

import java.util.Hashtable;

/**
 * The listener list of one event source, and the values stored with it.
 */
public class EventBus
{
    public String name;
    public SortableVector<Event> listeners;
    public Hashtable<Long, Object> values;

    public EventBus(String name)
    {
        this.name = name;
        listeners = new SortableVector<Event>();
        values = new Hashtable<Long, Object>();
    }

    /**
     * Adds a listener once; returns false when it was already listed or is null.
     */
    public boolean addListener(Event listener)
    {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        listeners.addElement(listener);
        return true;
    }

    public boolean removeListener(Event listener)
    {
        return listeners.removeElement(listener);
    }

    /**
     * Sends the event to each listener of target, the source that owns this bus; a null source
     * is sent as target. The list is copied first, so a listener may add or remove listeners
     * while it handles the event.
     */
    public void dispatch(EventSource target, EventSource source, int type, int flags, Object data)
    {
        EventSource from = source != null ? source : target;
        for (Object listener : listeners.toArray()) {
            ((Event) listener).onEvent(from, type, flags, data);
        }
    }

    public void release()
    {
        listeners.removeAllElements();
        values.clear();
    }
}
