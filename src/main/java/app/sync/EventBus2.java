/*
 * Adapts an EventBus created with the name "Event" to the EventSource interface by delegation.
 * Listener changes and the listener list go straight to the bus. onEvent dispatches with this
 * adapter as the source whether or not a sender is given. setProperty writes into the bus's values
 * map.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.ItemCollection;
import app.core.EventSource;
import app.core.Event;

public class EventBus2 implements EventSource {

    public EventBus bus;

    public EventBus2() {
        StringUtils.check("Event");
        this.bus = new EventBus("Event");
    }

    @Override
    public boolean addListener(Event listener) {
        return this.bus.addListener(listener);
    }

    @Override
    public boolean removeListener(Event listener) {
        return this.bus.removeListener(listener);
    }

    @Override
    public ItemCollection<Event> getListeners() {
        // Returns the bus's own listener collection object, so changes made through addListener
        // show up in it.
        return this.bus.listeners;
    }

    @Override
    public void onEvent(EventSource sender, int state, int mode, Object value) {
        if (sender != null) {
            EventBus eventBus = this.bus;
            StringUtils.checkNotNull(this);
            eventBus.dispatch((EventSource) this, sender, state, mode, value);
            return;
        }
        this.bus.dispatch(this, sender, state, mode, value);
    }

    @Override
    public void setProperty(long key, Object value) {
        this.bus.values.put(key, value);
    }
}
