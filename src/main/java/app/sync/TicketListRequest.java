/*
 * Fetches the user's ticket list with query options fixed at construction, streams the reply into
 * a SnapshotState and hands it to the history manager. TicketListParser pushes a SettingsParser
 * for each ticket object. Each ticket is added when the next one starts, and the last one when the
 * array ends. compareRoute returns 4 for two list requests with the same invites flag and minimum
 * end time.
 */
package app.sync;

import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

public class TicketListRequest extends BaseRequest
{
    public MapHost host;
    public TicketListParser handler;
    public boolean includeInvites;
    public boolean skipActive;
    public boolean siblings;
    public boolean viewers;
    public long minEndTime;

    public TicketListRequest(MapHost host, boolean includeInvites, long minEndTime)
    {
        super();
        this.host = host;
        this.includeInvites = includeInvites;
        this.minEndTime = minEndTime;
        Session2 session = (Session2)this.host;
        // Session flags are read once; because skipActive copies session.started, the state=active
        // filter is sent only while the session has not started.
        skipActive = session.started;
        siblings = session.showSiblings;
        viewers = session.showViewers;
        handler = new TicketListParser();
        request = handler;
    }

    @Override
    public boolean isReady()
    {
        // Only an "ok" result is applied, and the cutoff is set to minEndTime before the snapshot
        // is handed over.
        if (handler.title.equals("ok")) {
            handler.data.cutoff = minEndTime;
            Connection connection = ((Session2)host).getHistoryManager();
            SnapshotState result = handler.data;
            boolean value = includeInvites;
            ((HistoryManager)connection).applyHistorySync(result, value);
            return true;
        }
        return false;
    }

    /**
     * Returns 4 for another list request with matching includeInvites and minEndTime; any other
     * request gives 0.
     */
    @Override
    public int compareRoute(RouteRequest existingRequest)
    {
        if (!(existingRequest instanceof TicketListRequest)) {
            return 0;
        }
        TicketListRequest request = (TicketListRequest)existingRequest;
        boolean sameScope = (includeInvites == request.includeInvites && minEndTime == request.minEndTime);
        return sameScope ? 4 : 0;
    }

    @Override
    public void cancel()
    {
        handler = new TicketListParser();
        request = handler;
    }

    /**
     * The first parameter gets '?' and the rest '&', and the return value says whether any
     * parameter was added. For example, with invites off, session started, siblings on and
     * minEndTime 0, the result is "users/self/tickets?siblings=true" and true.
     */
    @Override
    public boolean appendTo(StringBuilder buffer)
    {
        buffer.append("users/self/tickets");
        boolean hasParams = false;
        if (includeInvites) {
            buffer.append("?invites=true&properties=true");
            hasParams = true;
            // The viewers flag is sent only together with invites.
            if (viewers) {
                buffer.append("&viewers=true");
            }
        }
        if (!skipActive) {
            buffer.append(hasParams ? '&' : '?');
            buffer.append("state=active");
            hasParams = true;
        }
        if (siblings) {
            buffer.append(hasParams ? '&' : '?');
            buffer.append("siblings=true");
            hasParams = true;
        }
        if (minEndTime > 0L) {
            buffer.append(hasParams ? '&' : '?');
            buffer.append("min_end_time=");
            buffer.append(minEndTime);
            hasParams = true;
        }
        return hasParams;
    }

    public static class TicketListParser extends ResponseHolder
    {
        public SnapshotState data;
        public SettingsParser ticket;

        public TicketListParser()
        {
            super();
            data = new SnapshotState();
        }

        /**
         * Adds the ticket being parsed only if it has a non-empty id, both to the record list and
         * to the map by id. The snapshot timestamp is raised to the ticket's latestTime only for
         * valid tickets.
         */
        public final void addTicket()
        {
            if (ticket == null) {
                return;
            }
            ExpiringRecord target = ticket.target;
            String id = ((Ticket)target).ticketId;
            if (StringUtils.isEmpty(id)) {
                return;
            }
            data.records.addElement(target);
            data.recordsByKey.put(id, target);
            if (((Ticket)target).valid) {
                data.timestamp = Math.max(data.timestamp, ticket.latestTime);
            }
        }

        @Override
        public boolean endObject(int context)
        {
            if (1 == context) {
                ((JsonParser)callback).popContext();
            }
            return true;
        }

        @Override
        public boolean startObject(int context)
        {
            // An object at depth 4 begins a ticket. The previous ticket is added first, then a new
            // SettingsParser is pushed at level 1 to parse this one.
            if (4 == context) {
                addTicket();
                ticket = new SettingsParser(callback);
                ((JsonParser)callback).pushContextAt(ticket, 1);
            }
            return true;
        }

        @Override
        public boolean endArray(int context)
        {
            // The end of the array adds the final ticket, since no later object start does so.
            if (3 == context) {
                addTicket();
            }
            return true;
        }

        /**
         * Reads only envelope fields: result at depth 1, and time, error and error_detail at depth
         * 2. Ticket fields go to the pushed SettingsParser.
         */
        @Override
        public boolean onValue(int context, JsonScanner scanner)
        {
            switch (context) {
                case 1:
                    if (message.equals("result")) {
                        title = scanner.readStringCopy(true);
                    }
                    break;
                case 2:
                    if (message.equals("time")) {
                        timestamp = scanner.getLong();
                    } else if (message.equals("error")) {
                        detail = scanner.readStringCopy(true);
                    } else if (message.equals("error_detail")) {
                        hint = scanner.readStringCopy(true);
                    }
                    break;
            }
            return true;
        }
    }
}
