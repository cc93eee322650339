package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.location.api.RuleFilter;

import java.util.Vector;

/**
 * A handoff session: while it runs, the session's own active tickets carry the provider's token
 * and data as their tag and extras, which HistoryManager sends to the server as set_ownership.
 * It listens to the session, so tickets added later are handed off too.
 */
public class TicketDetector implements Event {
    public MapHost host;
    public RuleFilter data;
    public String sessionId;
    public String token;

    public TicketDetector(MapHost host, RuleFilter data, String sessionId, String token) {
        this.host = host;
        this.data = data;
        this.sessionId = sessionId;
        this.token = token;
    }

    public void scanTickets() {
        Vector tickets = ((Session2) host).getHistoryManager().tickets;
        for (int i = 0; i < tickets.size(); i++) {
            handOff((Ticket) tickets.elementAt(i));
        }
    }

    /**
     * Active own tickets take the token and data; one already on the server is sent now.
     */
    public final void handOff(Ticket ticket) {
        if (ticket.local || !ticket.isActive() || token.equals(ticket.tag)) {
            return;
        }
        ticket.tag = token;
        ticket.extras = data;
        if (ticket.ticketId != null) {
            ((Session2) host).jobQueue.enqueue(new SetOwnershipJob(host, ticket, token, data), false, true);
        }
    }

    /** Gives the tickets back: their tag and extras are cleared. */
    public void cancelAll() {
        Vector tickets = ((Session2) host).getHistoryManager().tickets;
        for (int i = 0; i < tickets.size(); i++) {
            Ticket ticket = (Ticket) tickets.elementAt(i);
            if (token.equals(ticket.tag)) {
                ticket.tag = null;
                ticket.extras = null;
            }
        }
    }

    @Override
    public void onEvent(EventSource source, int type, int flags, Object payload) {
        // 0x8000: a ticket was added to the history
        if (1 == type && (flags & 0x8000) != 0 && payload instanceof Ticket) {
            handOff((Ticket) payload);
        }
    }
}
