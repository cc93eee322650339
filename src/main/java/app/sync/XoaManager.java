package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.SortableVector;

/**
 * Expire on arrival ("g.expOnAr" not 0). HistoryManager hands it every ticket it registers: own
 * active tickets with a destination are submitted to the arrival transport, and a ticket whose
 * holder arrives there is expired. Its creator sets host and transport (and the transport's
 * session to this manager).
 */
public class XoaManager implements Event, ArrivalListener
{
    public MapHost host;
    public Transport transport;
    public SortableVector<ExpiringRecord> submitted = new SortableVector<ExpiringRecord>();

    public void ticketArrived(ExpiringRecord ticket)
    {
        ticket.addListener(this);
        update(ticket);
    }

    public void detachRequest(ExpiringRecord ticket)
    {
        if (submitted.removeElement(ticket) && (transport != null))
            transport.cancel(ticket);
    }

    @Override
    public void onEvent(EventSource source, int type, int flags, Object data)
    {
        // the server's reply to its creation (1: it has its id now), state (2), end time (0x10) and
        // destination (0x40) changes decide anew
        if ((4 == type) && ((flags & 0x53) != 0) && (data instanceof ExpiringRecord))
            update((ExpiringRecord) data);
    }

    @Override
    public void onArrival(app.core.Ticket ticket)
    {
        if (!submitted.removeElement(ticket))
            return;

        Log2.log(3, "[XoaManager.onArrival] Expiring ticket: " + ((Ticket) ticket).ticketId);
        // duration 0 expires the ticket now
        ((Ticket) ticket).startTicket(0, null, null);
    }

    public final void update(ExpiringRecord record)
    {
        Ticket ticket = (Ticket) record;
        boolean wanted = (host != null) && (transport != null) && !ticket.local && ticket.isActive()
                && (ticket.destination != null) && !app.device.StringUtils.isEmpty(ticket.ticketId)
                && (0 != ((Session2) host).config.getExpireOnArrival());

        if (wanted && !submitted.contains(record))
        {
            submitted.addElement(record);
            transport.submit(record);
        }
        else if (!wanted)
            detachRequest(record);
    }
}
