/*
 * Wraps a type-2 TicketMessage and adds one timestamp. The getters read through to that message,
 * and serialization writes the message first, then the "time" field.
 */
package app.sync;

import app.core.Condition;
import app.core.Trigger;
import app.location.api.RuleFilter;

/**
 * Trigger type 2: fires at a server time (HybridArrivalTracker's arrival timeout).
 */
public class TimedItem
        implements Trigger {

    public TicketMessage event;
    public long timestamp;

    /**
     * The timestamp stays 0 until readFrom reads one.
     */
    public TimedItem() {
        // The message is created bare, and readFrom fills it in later.
        this.event = new TicketMessage(2);
    }

    public TimedItem(String eventName, boolean discreteSample, app.core.Ticket owner, long timestamp) {
        this.event = new TicketMessage(2, eventName, discreteSample);
        this.event.ticket = owner;
        this.timestamp = timestamp;
    }

    @Override
    public String getId() {
        return this.event.id;
    }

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
    public boolean isSendFlag() {
        return this.event.sendFlag;
    }

    /**
     * The base trigger's condition (none).
     */
    @Override
    public Condition getCondition() {
        return this.event.getCondition();
    }

    @Override
    public void writeTo(RuleFilter writer, int timezone) {
        this.event.writeTo(writer, timezone);
        long time = this.timestamp;
        JsonValue value = (JsonValue) writer;
        // "time" is written only when the writer has a member map, and is skipped otherwise.
        if (value.members != null) {
            value.putLong("time", time);
        }
    }

    @Override
    public void readFrom(RuleFilter reader) {
        this.event.readFrom(reader);
        // Any value held before is replaced by the "time" read from the reader.
        this.timestamp = ((JsonValue) reader).getLong("time");
    }


}
