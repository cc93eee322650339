package app.sync;

import app.core.DataSource;
import app.core.TrackedEvent;
import app.location.api.RuleFilter;
import app.util.Helpers;

public class TimedItem
        implements TrackedEvent {

    public TicketMessage event;
    public long timestamp;

    /**
     * The timestamp stays 0 until setLocation reads one.
     */
    public TimedItem() {
        this.event = new TicketMessage(2);
    }

    public TimedItem(String eventName, boolean discreteSample, app.core.Ticket owner, long timestamp) {
        this.event = new TicketMessage(2, eventName, discreteSample);
        this.timestamp = timestamp;
    }

    @Override
    public String getName() {
        return this.event.name;
    }

    @Override
    public int getType() {
        return this.event.type;
    }

    @Override
    public app.core.Ticket getTicket() {
        return this.event.ticket;
    }

    @Override
    public boolean isReady() {
        return this.event.sendFlag;
    }

    /**
     * Always returns null after asking the event for its data.
     */
    @Override
    public DataSource resetSource() {
        this.event.getData();
        return null;
    }

    @Override
    public void addSample(RuleFilter writer, int timezone) {
        this.event.writeTo(writer, timezone);
        long time = this.timestamp;
        JsonValue value = (JsonValue) writer;
        // The time is written only when the writer has a member map. setLocation reads it back
        // under the same "time" key.
        if (value.members != null) {
            Helpers.putTime(time, value.members, "time");
        }
    }

    @Override
    public void setLocation(RuleFilter reader) {
        this.event.readFrom(reader);
        this.timestamp = ((JsonValue) reader).getLong("time");
    }


}
