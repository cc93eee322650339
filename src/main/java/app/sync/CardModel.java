package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemCollection;

/**
 * The chat of a card: the "chat" events of its activity as Messages, oldest first. Its listeners
 * hear event 29 (1 reloaded, 2 own message added, 4 message from someone else, 8 older messages
 * marked read, 16 one message to notify, 256 names updated). CardListController fills it.
 */
public class CardModel implements EventSource
{
    public MapHost host;
    public String tag;
    public EventBus bus = new EventBus("CardChat");
    public SortableVector<Message> entries = new SortableVector<Message>();
    /** The local user's id: messages from it are the user's own. */
    public String selection;
    /** Messages up to this time are read. */
    public long lastEventTime;

    /**
     * Called once the card is attached to a session (host set).
     */
    public void start()
    {
        selection = null;
        if (host != null) {
            TicketSync self = (TicketSync) ((Session2) host).getUserManager().localUser;
            selection = self == null ? null : self.owner;
        }
    }

    /**
     * The card's id changed: the messages of the old card are dropped.
     */
    public void loadItems()
    {
        entries.removeAllElements();
        lastEventTime = 0;
        if (host != null) {
            StringUtils.touch(this);
            onEvent(host, 29, 1, this);
        }
    }

    public String getSelection()
    {
        return selection;
    }

    public long getLastEventTime()
    {
        return lastEventTime;
    }

    public void setLastEventTime(long time)
    {
        lastEventTime = time;
    }

    @Override
    public boolean addListener(Event listener)
    {
        return bus.addListener(listener);
    }

    @Override
    public boolean removeListener(Event listener)
    {
        return bus.removeListener(listener);
    }

    @Override
    public ItemCollection<Event> getListeners()
    {
        return bus.listeners;
    }

    @Override
    public void onEvent(EventSource source, int type, int flags, Object data)
    {
        bus.dispatch(this, source, type, flags, data);
    }

    @Override
    public void setProperty(long key, Object value)
    {
        bus.values.put(key, value);
    }
}
