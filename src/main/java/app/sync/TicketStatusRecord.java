/*
 * Hands the common trigger fields (type, ticket, id, name returned as status, condition, send
 * flag) to a TicketMessage built with type 3, and keeps the threshold, transfer count and ETA
 * ticket itself. readFrom and writeTo first let the message handle its own fields, then read or
 * write the three extra keys in the same JSON object. The base fields and the extra keys therefore
 * share one flat JSON value.
 */
package app.sync;

import app.sync.ExpiringRecord;
import app.core.Condition;
import app.core.Trigger;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.RuleFilter;


/**
 * Trigger type 3: fires when the ETA of a ticket (etaTicket) passes threshold, below it for
 * transfers 1, above it for 2. Stored as the base trigger plus threshold ("thrshld"), transfers
 * ("trns") and the ticket's id ("etatckt").
 */
public class TicketStatusRecord implements Trigger
{
    public TicketMessage       reply;
    public long           threshold;
    public int                 transfers;
    public ExpiringRecord             etaTicket;
    public String             etaTicketId;

    public
    TicketStatusRecord()
    {
        // Builds an empty record that readFrom fills; the message already carries type 3, so
        // getType returns 3 before anything is read.
        reply = new TicketMessage(3);
    }

    public
    TicketStatusRecord(String status, boolean result, ExpiringRecord info, long loc_thrshld, int count, ExpiringRecord tkt)
    {
        reply = new TicketMessage(3, status, result);
        reply.ticket = info;
        threshold = loc_thrshld;
        transfers = count;
        etaTicket = tkt;
        // The id is taken from the ticket at construction, so tkt must be a Ticket and must not be
        // null.
        etaTicketId = ((Ticket)tkt).ticketId;
    }

    @Override
    public void       readFrom(RuleFilter d)
    {
        reply.readFrom(d);

        String      csThreshold = "thrshld";
        StringUtils.keyId(csThreshold);
        JsonValue json = (JsonValue) d;
        threshold = json.getLong(csThreshold);

        String      csTransit = "trns";
        // The stored value is a long, and the cast keeps only its low 32 bits.
        transfers = (int) json.getLong(csTransit);

        String      csTicket = "etatckt";
        // Only the id is restored here; etaTicket stays as it was, null for a record built by the
        // default constructor.
        etaTicketId = json.getString(csTicket);

    }

    @Override
    public int        getType()
    {
        return  reply.type;
    }

    @Override
    public app.core.Ticket     getTicket()
    {
        return reply.ticket;
    }

    @Override
    public String     getId()
    {
        return reply.id;
    }

    public String     getStatus()
    {
        return reply.name;
    }

    @Override
    public Condition   getCondition()
    {
        return reply.getCondition();
    }

    @Override
    public boolean      isSendFlag()
    {
        return reply.sendFlag;
    }

    @Override
    public void       writeTo(RuleFilter d, int flags)
    {
        reply.writeTo(d, flags);

        String      csThreshold = "thrshld";
        StringUtils.keyId(csThreshold);
        JsonValue json = (JsonValue) d;
        json.putLong(csThreshold, threshold);

        String      csTransit = "trns";
        long tmpTransfers = transfers;
        SynchronizedMap<String, RuleFilter> fields = json.members;
        // Transfers are written only when the target has a members map; a target without one gets
        // no "trns" key.
        if (fields != null) json.putLong(csTransit, tmpTransfers);

        String      csTicket = "etatckt";
        // The key is written from the ticket object, not from etaTicketId. A record that was only
        // read in, with etaTicket still null, therefore writes no "etatckt".
        if (etaTicket != null)
        {
            String ticketId = ((Ticket) etaTicket).ticketId;
            SynchronizedMap<String, RuleFilter> ticketFields = json.members;
            if (ticketFields != null) json.putString(csTicket, ticketId);
        }

    }

}
