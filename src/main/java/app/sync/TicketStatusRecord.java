package app.sync;

import app.sync.ExpiringRecord;
import app.core.Response;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.RuleFilter;


/**
 * A type-3 status reply extended with threshold ("thrshld"), transfers ("trns") and ETA ticket id
 * ("etatckt").
 */
public class TicketStatusRecord implements Listener
{
    public StatusReply       reply;
    public long           threshold;
    public int                 transfers;
    public ExpiringRecord             etaTicket;
    public String             etaTicketId;

    public
    TicketStatusRecord()
    {
        reply = new StatusReply(3);
    }

    /**
     * tkt must be non-null, since its id is read here.
     */
    public
    TicketStatusRecord(String status, boolean result, ExpiringRecord info, long loc_thrshld, int count, ExpiringRecord tkt)
    {
        reply = new StatusReply(3, status, result);
        threshold = loc_thrshld;
        transfers = count;
        etaTicket = tkt;
        etaTicketId = ((Ticket)tkt).ticketId;
    }

    @Override
    public void       read(RuleFilter d)
    {
        reply.read(d);

        String      csThreshold = "thrshld";
        StringUtils.keyId(csThreshold);
        JsonValue json = (JsonValue) d;
        threshold = json.getLong(csThreshold);

        String      csTransit = "trns";
        // Stored as a long and narrowed to int on read.
        transfers = (int) json.getLong(csTransit);

        String      csTicket = "etatckt";
        // Only the id is restored. etaTicket stays as it was.
        etaTicketId = json.getString(csTicket);

    }

    @Override
    public int        getType()
    {
        return  reply.type;
    }

    @Override
    public ExpiringRecord     getTicket()
    {
        return reply.ticket;
    }

    @Override
    public String     getStatus()
    {
        return reply.status;
    }

    @Override
    public Response   getResponse()
    {
        reply.getResponse();
        return null;
    }

    @Override
    public boolean      isResult()
    {
        return reply.result;
    }

    /**
     * The "etatckt" key is written from etaTicket, not etaTicketId, so a record filled only by
     * read() writes no ticket id.
     */
    @Override
    public void       write(RuleFilter d, int flags)
    {
        reply.write(d, flags);

        String      csThreshold = "thrshld";
        StringUtils.keyId(csThreshold);
        JsonValue json = (JsonValue) d;
        json.putLong(csThreshold, threshold);

        String      csTransit = "trns";
        long tmpTransfers = transfers;
        SynchronizedMap<String, RuleFilter> fields = json.members;
        if (fields != null) json.putLong(csTransit, tmpTransfers);

        String      csTicket = "etatckt";
        if (etaTicket != null)
        {
            String ticketId = ((Ticket) etaTicket).ticketId;
            SynchronizedMap<String, RuleFilter> ticketFields = json.members;
            if (ticketFields != null) json.putString(csTicket, ticketId);
        }

    }

}
