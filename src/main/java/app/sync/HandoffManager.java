/*
 * Keeps a registry of sync controllers by name and tracks which one is current, relaying events
 * through an EventBus. The constructor fills the registry with three controllers.
 * setCurrentHandler pauses a busy outgoing controller, resumes a busy incoming one and announces
 * the switch. Listener management and dispatch are handed to the bus, with this manager as the
 * sender.
 */
package app.sync;

import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.ItemCollection;
import app.core.EventSource;
import app.core.Event;

public class HandoffManager implements MessageHandler
{
    public MapHost context;

    public SyncController currentHandler;

    public EventBus delegate;
    public SynchronizedMap<String, SyncController> handlers;

    /**
     * Constructor.
     */
    public HandoffManager()
    {
        StringUtils.trace("Handoff");
        delegate = new EventBus("Handoff");
        handlers = new SynchronizedMap<String, SyncController>();
        GogoService gogo = new GogoService();
        StringUtils.trace("gogo");
        handlers.put("gogo", gogo);
        MojioIdentity mojio = new MojioIdentity();
        StringUtils.trace("mojio");
        handlers.put("mojio", mojio);
        TicketDescriptor ticket = new TicketDescriptor();
        StringUtils.trace("ticket");
        handlers.put("ticket", ticket);
    }

    public void setCurrentHandler(SyncController newHandler)
    {
        // Re-selecting the current controller does nothing and fires no event.
        if (newHandler == currentHandler)
        {
            return;
        }

        if ((null != currentHandler) && (currentHandler.isBusy()))
        {
            currentHandler.pause();
        }

        // Type 1 announces that a controller became current; it is changed to 4 below when the
        // current controller is cleared to null.
        int eventType = 1;

        if ((null != newHandler) && (true == newHandler.isBusy()))
        {
            newHandler.resume();
        }

        currentHandler = newHandler;

        if (null == currentHandler)
        {
            eventType = 4;
        }

        onEvent(context, 12, eventType, currentHandler);
    }

    @Override
    public boolean addListener(Event item)
    {
        return delegate.addListener(item);
    }

    @Override
    public boolean removeListener(Event item)
    {
        return delegate.removeListener(item);
    }

    @Override
    public ItemCollection<Event> getListeners()
    {
        return delegate.listeners;
    }

    @Override
    public void onEvent(EventSource source, int message, int eventType,
            Object data)
    {
        StringUtils.checkCaller(this);
        // The bus receives this manager as sender and the caller's source as the event origin.
        delegate.dispatch((EventSource) this, source, message, eventType,
                data);
    }

    @Override
    public void setProperty(long timestamp, Object item)
    {
        delegate.values.put(timestamp, item);
    }
}
