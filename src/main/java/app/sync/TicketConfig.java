package app.sync;

import app.core.Condition;
import app.core.Ticket;
import app.core.Trigger;
import app.location.api.RuleFilter;

/**
 * Trigger type 4: fires when the holder of a ticket arrives at its destination, as an arrival
 * provider decides; config names the provider ("id": platform_prox, auto_prox or hybrid_prox) and
 * its settings. Stored as the base trigger plus the ticket's id ("tckid") and "cfg".
 */
public class TicketConfig implements Trigger
{
    public TicketMessage event = new TicketMessage(4);
    public String ticketKey;
    public Ticket ticket;
    public RuleFilter config;

    @Override
    public String getId()
    {
        return event.id;
    }

    @Override
    public int getType()
    {
        return event.type;
    }

    @Override
    public Ticket getTicket()
    {
        return event.ticket;
    }

    @Override
    public boolean isSendFlag()
    {
        return event.sendFlag;
    }

    @Override
    public Condition getCondition()
    {
        return event.getCondition();
    }

    @Override
    public void readFrom(RuleFilter source)
    {
        event.readFrom(source);
        JsonValue json = (JsonValue) source;
        ticketKey = json.getString("tckid");
        config = json.getElement("cfg");
    }

    @Override
    public void writeTo(RuleFilter destination, int flags)
    {
        event.writeTo(destination, flags);
        JsonValue json = (JsonValue) destination;
        if (ticket != null) {
            json.putString("tckid", ((app.sync.Ticket) ticket).ticketId);
        }
        if (config != null) {
            json.putValue("cfg", config);
        }
    }
}
