/*
 * Resolves the ticket tied to a TicketSync owner. An active owner uses the first ticket in its
 * host's history, and an inactive one uses its primaryTicket. owner must be a TicketSync, because
 * each accessor casts it.
 */
package app.sync;

import app.core.Assignment;
import app.core.Ticket;
import java.util.Vector;

public class ViewerSource extends PoiEntry {
    public ViewerSource(Assignment owner, Ticket support) {
        this.owner = owner;
        this.cursor = support;
    }

    @Override
    public void addEntry(Assignment entry) {
        this.owner = entry;
    }

    @Override
    public Ticket getCursor() {
        TicketSync sync = (TicketSync) this.owner;
        if (sync.active) {
            MapHost parent = sync.host;
            Ticket support = null;
            // An active owner with no host yields null, and so does an empty history.
            if (parent == null) {
                return null;
            }
            Vector events = ((Session2) parent).getHistoryManager().tickets;
            if (events.size() > 0) {
                support = (Ticket) events.elementAt(0);
            }
            return support;
        }
        return sync.primaryTicket;
    }

    @Override
    public String getLabel() {
        return ((TicketSync) this.owner).owner;
    }

    /**
     * Only the ticket is kept; the time argument is ignored.
     */
    @Override
    public void updateTicketTime(Ticket event, long now) {
        this.cursor = event;
    }
}
