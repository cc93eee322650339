/*
 * Listens on a ticket for a kind-4 event carrying bit 67108864, reads the "g.delAfCom" setting to
 * decide what to do, and then detaches itself from that ticket.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;
import app.device.StringUtils;
import app.location.api.RuleFilter;

public class DeleteAfterComplete implements Event {

    public void register ( ExpiringRecord ticket ) {
        StringUtils.requireNonNull(this);
        ticket.addListener(this);
    }

    public void unregister ( ExpiringRecord ticket ) {
        StringUtils.requireNonNull(this);
        ticket.removeListener(this);
    }

    @Override
    public void onEvent(EventSource source, int kind, int event, Object object) {
        // Other events fall through untouched and leave the listener registered, so it keeps
        // waiting for the matching one.
        if(4 == kind && (67108864 & event) != 0) {
            EventSource ticket = (ExpiringRecord)object;
            Log2.log(1, "[DeleteAfterComplete.ticketCompleted]");
            RuleFilter config = ((Session2)this.context).config.store;
            StringUtils.trace("g.delAfCom");
            int mode = (int)((JsonValue)config).getLong("g.delAfCom");
            // Mode 1 requests a ticket update at once; mode 2 only logs; any other value does
            // nothing beyond the removal below.
            if(1 == mode) {
                Log2.log(1, "[DeleteAfterComplete.ticketCompleted] Deleting immediately");
                ((Ticket)ticket).requestUpdate();
            } else if(2 == mode) {
                Log2.log(1, "[DeleteAfterComplete.ticketCompleted] Scheduling deletion (not yet implemented)");
            }

            // Removal happens for every mode, so later events on the same ticket are not seen
            // again.
            ticket.removeListener(this);
        }

    }

    public MapHost context;
}
