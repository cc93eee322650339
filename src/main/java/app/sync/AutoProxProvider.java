/*
 * Watches for arrival at ticket destinations. submit turns a ticket's destination into a
 * LocationFix region, stores it in pending under the ticket and hands it to the tracker.
 * ArrivalCallback observes the tracker: when a region is entered, it finds the matching ticket,
 * records a diagnostics event and tells the ArrivalListener. HostListener feeds the tracker the
 * local user's position whenever the host signals an update. attachListener must run before
 * submit, cancel, flush or stop, because it creates pending, the tracker and the host listener;
 * stop clears them again.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.ThreadBound;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.Collector;
import app.location.api.Coordinates;
import app.location.api.Observer;
import app.location.api.Position;
import app.location.api.RuleFilter;
import app.location.api.Session;
import java.util.Enumeration;
import java.util.Vector;

public class AutoProxProvider implements Transport {
    public EventSource host;
    public ArrivalListener listener;
    public Collector tracker;
    /**
     * Maps each submitted ticket to its region; cancel uses it to find the region to remove, and
     * onEnter uses it in reverse to find the ticket.
     */
    public SynchronizedMap<app.core.Ticket, Session> pending;
    public HostListener arrivalListener;
    
    public static class HostListener implements Event {
        public AutoProxProvider owner;
        public EventSource host;
        
        @Override
        public void onEvent(EventSource source,
                int msec,
                int type,
                Object object) {
            // The second argument (msec) selects the event kind and type is read as a bit mask;
            // for example msec 1 with type 0x101 is an update, while type 0x001 is ignored.
            final int EVENT_TYPE = 1;
            final int UPDATE_MSEC = 0x100;
            
            if (EVENT_TYPE == msec) {
                boolean update = (0 != (type & UPDATE_MSEC));
                
                if (update) {
                    // Requires the host to be a Session2 whose local user is a TicketSync; any
                    // other shape fails with a ClassCastException.
                    Position pos =
                        ((TicketSync)
                        ((UserManager)((Session2)host)
                            .getUserManager()).localUser).location;
                     
                     owner.tracker.setPosition(pos);
                }
            }
        }
        
        /**
         * Returns the same object on every call, so stop removes exactly the instance that
         * attachListener added.
         */
        public Event asListener() {
            StringUtils.register(this);
            return this;
        }
    }
    
    
    public static class ArrivalCallback implements Observer {
        public AutoProxProvider owner;
        
        public ArrivalCallback(AutoProxProvider owner) {
            this.owner = owner;
        }
        
        @Override
        public void onEnter(Session region) {
            AutoProxProvider owner = this.owner;
            // Compares regions by identity over every pending entry; if several tickets held the
            // same region object, the last one enumerated is kept.
            Enumeration<app.core.Ticket> keys = owner.pending.keys();
            app.core.Ticket foundSync = null;
            
            while (keys.hasMoreElements()) {
                app.core.Ticket key = keys.nextElement();
                
                if (owner.pending.get(key) == region) {
                    foundSync = key;
                }
            }
            if (null != foundSync) {
                if (Log2.effectiveLevel() <= 1) {
                    Log2.log(1,
                        "[Ticket arrival triggered] Provider: AutoProxProvider ");
                }
                
                DiagnosticsReporter eventBus = ((Session2)owner.host).diagnostics;
                StringUtils.tag("arrival_detection");
                String category = "arrival_detection";
                String action = "arrival_detected";
                String source = "autoprox_arrival_provider";
                
                // The ticket key must be this package's Ticket for the cast to succeed. The ticket
                // stays in pending after arrival, and only cancel or flush removes it.
                eventBus.addEventWithState((Ticket) foundSync, category, source, action);
                
                ArrivalListener listener = owner.listener;
                
                // The listener is null until setSession runs and again after stop, so arrival is
                // still recorded but nobody is notified.
                if (listener != null) {
                    listener.onArrival(foundSync);
                }
            }
        }
        
        @Override
        public void onExit(Session region) {
        }
    }
    
    
    @Override
    public void attachListener(EventSource host) {
        // Each attach starts with an empty map.
        this.pending = new SynchronizedMap<app.core.Ticket, Session>();
        this.host = host;
        
        ThreadBound my = ((Session2)this.host).mainHandler;
        // The tracker runs on the host's main handler.
        tracker = new LocationTracker(my);
        StringUtils.register(this); 
       
        ArrivalCallback direct = new ArrivalCallback(this);
        
        tracker.addObserver(direct);
        
        arrivalListener = new HostListener();
        
        arrivalListener.owner = this;
        arrivalListener.host = this.host;
        
        arrivalListener.host.addListener(arrivalListener.asListener());
    }
    
    @Override
    public void cancel(app.core.Ticket f) {
        Session session = pending.get(f);
        
        if (session != null) {
            // The tracker is touched only for a known ticket; the map removal runs either way.
            tracker.removeSession(session);
        }
        pending.remove(f);
    }
    
    @Override
    public void stop() {
        // Must come first, because flush and cancel need pending and the tracker, which the
        // following lines clear.
        flush();
        
        this.pending = null;
        this.listener = null;
        
        arrivalListener.host.removeListener(
            arrivalListener.asListener());
        
        arrivalListener = null;
        this.host = null;
    }
    
    @Override
    public void flush() {
        // Keys are copied before cancelling, because cancel removes entries from pending while the
        // enumeration would still be walking it.
        Vector pendingVector = new SortableVector();
        
        Enumeration keys = pending.keys();
        
        while (keys.hasMoreElements()) {
            pendingVector.addElement(keys.nextElement());
        }
        
        int count = pendingVector.size();
        for (int i = 0; i < count; i++) {
            cancel((app.core.Ticket)pendingVector.elementAt(i));
        }
    }
    
    
    @Override
    public void setSession(ArrivalListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void submit(app.core.Ticket f) {
        // A ticket without a destination fails here, before anything is stored or tracked.
        Coordinates dest = ((Ticket)f).destination;
        String synchronizationId = ((Ticket)f).ticketId;
        
        LocationFix session = new LocationFix(dest.latitude(),
            dest.longitude(), 60.0,
            3.0, synchronizationId);
        
        // The ticket is stored before the region reaches the tracker, so an onEnter for the region
        // can already find it.
        pending.put(f, session);
        tracker.addSession(session);
        
        DiagnosticsReporter eventBus = ((Session2)host).diagnostics;
        StringUtils.tag("arrival_detection");
        String category = "arrival_detection";
        String action = "tracking_started";
        String source = "autoprox_arrival_provider";
        
        eventBus.addEventWithState((Ticket) f, category, source, action);
    }
    
    @Override
    public void handleResponse(RuleFilter record) {
    }
}
