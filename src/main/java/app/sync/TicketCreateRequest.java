/*
 * Asks the server to create a ticket of a given duration and optional source. On success it copies
 * the server's id, times, owner and item cache onto the local record and has the history manager
 * apply the change. On failure or cancel it stamps a status on the record, fires an event and
 * removes the record from the history manager, but only once the session has started.
 */
package app.sync;

import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.core.ItemVersion;

public class TicketCreateRequest extends BaseRequest
{
    public MapHost host;
    public Connection transport;
    public ExpiringRecord ticket;
    public TicketFetch.FetchState response;
    public long duration;
    public String source;
    public long startTime2;

    public TicketCreateRequest(MapHost host, ExpiringRecord ticket)
    {
        super();
        this.host = host;
        this.ticket = ticket;
        transport = ((Session2)host).getHistoryManager();
        // Duration and source are captured here. startTime2 marks the request's creation time,
        // which update uses to stop retrying.
        duration = ((Ticket)ticket).duration;
        source = ((Ticket)ticket).key;
        startTime2 = ((Session2)this.host).getServerTime();
        response = new TicketFetch.FetchState();
        request = response;
    }

    @Override
    public boolean isReady()
    {
        // The reply must be "ok" and carry a parsed ticket with a non-empty id; anything else
        // fails with status 512.
        if (!response.title.equals("ok") || response.response == null || StringUtils.isEmpty(((Ticket)response.response.target).ticketId)) {
            fail(512);
            return false;
        }
        ExpiringRecord old = response.response.target;
        // The previous duration and item cache are captured before being overwritten and passed to
        // applyTicketUpdate with the updated record.
        long oldDuration = ((Ticket)ticket).duration;
        ((Ticket)ticket).ticketId = ((Ticket)old).ticketId;
        ((Ticket)ticket).setStartTime(((Ticket)old).startTime);
        ((Ticket)ticket).setEventTime(((Ticket)old).endTime, true);
        ((Ticket)ticket).setOwner(((Ticket)old).owner);
        SynchronizedMap<Long, SynchronizedMap<String, TicketEntry>> oldCache = ((Ticket)ticket).itemCache;
        ((Ticket)ticket).itemCache = ((Ticket)old).itemCache;
        ((HistoryManager)transport).applyTicketUpdate(ticket, oldDuration, oldCache);
        return true;
    }

    @Override
    public boolean appendTo(StringBuilder buffer)
    {
        buffer.append("users/self/create_ticket?properties=true&duration=");
        buffer.append(duration);
        if (!StringUtils.isEmpty(source)) {
            buffer.append("&source=");
            // A source longer than 8 characters is cut to its first 8. The field itself is
            // shortened, so later builds reuse the short value.
            if (source.length() > 8) {
                source = StringUtils.substring(source, 0, 8);
            }
            buffer.append(StringUtils.urlEncode(source));
        }
        return true;
    }

    @Override
    public void cancel()
    {
        // Cancelling fails the ticket with status 1024, then installs a fresh response holder for
        // any retry.
        Log2.log(1, "[TicketCreate.cancel]");
        fail(1024);
        response = new TicketFetch.FetchState();
        request = response;
    }

    @Override
    public boolean update(boolean isActive, int retryCount)
    {
        // With scheduling on, update returns false once retryDelayMs has passed since creation;
        // for example, a delay of 30000 with 31000 ms elapsed gives false. With scheduling off it
        // always returns true.
        if (((HistoryManager)transport).scheduleEnabled) {
            long now = ((Session2)host).getServerTime();
            if (now - startTime2 >= ((HistoryManager)transport).retryDelayMs) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing until the session has started.
     */
    public final void fail(int status)
    {
        if (!((Session2)host).started) {
            return;
        }
        ((Ticket)ticket).setState(status);
        ticket.onEvent(host, 4, 1048576, ticket);
        ((HistoryManager)transport).removeTicket(ticket);
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public int getStatus()
    {
        return 2;
    }
}
