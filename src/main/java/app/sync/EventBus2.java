package app.sync;

import app.device.StringUtils;
import app.location.api.ItemCollection;
import app.model.ConnectionTarget;
import app.model.Event;
import app.model.EventSource;

public class EventBus2 implements ConnectionTarget {

    public EventBus bus;

    /**
     * The wrapped bus is named "Event".
     */
    public EventBus2() {
        StringUtils.check("Event");
        this.bus = new EventBus("Event");
    }

    @Override
    public boolean add(Event listener) {
        return this.bus.add(listener);
    }

    @Override
    public boolean remove(Event listener) {
        return this.bus.remove(listener);
    }

    @Override
    public ItemCollection<Event> getItems() {
        return this.bus.items;
    }

    @Override
    public void dispatch(EventSource sender, int state, int mode, Object value) {
        // With a sender, this wrapper is passed as the target. A null sender uses the overload
        // without it.
        if (sender != null) {
            EventBus eventBus = this.bus;
            StringUtils.checkNotNull(this);
            eventBus.dispatch((ConnectionTarget) this, sender, state, mode, value);
            return;
        }
        this.bus.dispatch(sender, state, mode, value);
    }

    @Override
    public void putValue(long key, Object value) {
        this.bus.values.put(key, value);
    }
}
