/*
 * Watches for arrival at ticket destinations through regions registered with the location tracker.
 * submit places a region of arrivalRadius around a ticket's destination and keys the ticket by its
 * id. When the location manager reports a region event, ArrivalCallback passes it to checkArrival,
 * which drops far-off events using filterRadius, logs a diagnostic and calls the ArrivalListener.
 * attachListener must run before submit, cancel or flush, because it creates the map and the
 * callback.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.Coordinates;
import app.location.api.Position;
import app.location.api.RuleFilter;
import app.location.api.Session;
import app.location.api.Tracker;
import java.util.Enumeration;
import java.util.Vector;

public class PlatformArrivalProvider
        implements Transport {

    public ArrivalListener listener;
    public CompositeSource locationService;
    public EventSource source;
    public ArrivalCallback sink;
    /**
     * Radius of each region that submit registers; it defaults to 60.
     */
    public double arrivalRadius;
    /**
     * A region event counts only when the current position lies within this distance of the
     * region; it defaults to 1000.
     */
    public double filterRadius;
    /**
     * Tickets being watched, keyed by ticket id; the same id names the region, which lets
     * checkArrival map a region event back to its ticket.
     */
    public SynchronizedMap<String, app.core.Ticket> activeArrivals;

    public PlatformArrivalProvider() {
        this.arrivalRadius = 60.0D;
        this.filterRadius = 1000.0D;
    }

    @Override
    public void attachListener(EventSource context) {
        this.activeArrivals = new SynchronizedMap<>();
        this.source = context;
        this.locationService = ((Session2) context).getLocationManager();
        this.sink = new ArrivalCallback();
        ArrivalCallback callback = this.sink;
        CompositeSource service = this.locationService;
        StringUtils.register(this);
        callback.owner = this;
        callback.location = service;
        // The instance from asCallback is kept in sink, so stop removes the same listener it
        // added.
        callback.location.addListener(callback.asCallback());
    }

    @Override
    public void cancel(app.core.Ticket event) {
        if (event == null) {
            return;
        }
        Ticket pair = (Ticket) event;
        Session context = pair.context;
        // A ticket without a region is skipped, so cancelling twice is harmless.
        if (context != null) {
            ((LocationManager2) this.locationService).tracker.removeSession(context);
            this.activeArrivals.remove(pair.ticketId);
            pair.setContext((Session) null);
        }
    }

    @Override
    public void handleResponse(RuleFilter response) {
        // A null response leaves both radii unchanged, and each key is applied only when it is
        // present. Regions already registered keep their old radius.
        if (response == null) {
            return;
        }
        StringUtils.trace("filter_radius");
        JsonValue value = (JsonValue) response;
        if (value.hasKey("filter_radius")) {
            this.filterRadius = value.getDouble("filter_radius");
        }
        if (value.members == null ? false : value.members.containsKey("arrival_radius")) {
            this.arrivalRadius = value.getDouble("arrival_radius");
        }
    }

    @Override
    public void stop() {
        // Regions are cancelled before the map is cleared, because cancel finds them through the
        // map.
        flush();
        this.activeArrivals.clear();
        this.activeArrivals = null;
        this.sink.location.removeListener(this.sink.asCallback());
        this.sink = null;
        this.source = null;
    }

    /**
     * Copies the tickets out first, because cancel removes entries from the map being enumerated.
     */
    @Override
    public void flush() {
        Vector vector = new SortableVector();
        Enumeration<String> keys = this.activeArrivals.keys();
        while (keys.hasMoreElements()) {
            vector.addElement(this.activeArrivals.get(keys.nextElement()));
        }
        int len = vector.size();
        for (int i = 0; i < len; i++) {
            cancel((app.core.Ticket) vector.elementAt(i));
        }
    }

    @Override
    public void submit(app.core.Ticket event) {
        if (event == null) {
            return;
        }
        Ticket pair = (Ticket) event;
        Coordinates coords = pair.destination;
        // A ticket with no destination is neither tracked nor logged.
        if (coords != null) {
            String ticketId = pair.ticketId;
            LocationFix fix = new LocationFix(coords.latitude(), coords.longitude(), this.arrivalRadius, 3.0, ticketId);
            this.activeArrivals.put(ticketId, event);
            pair.setContext((Session) fix);
            ((LocationManager2) this.locationService).tracker.addSession(fix);
            DiagnosticsReporter eventBus = ((Session2) this.source).diagnostics;
            StringUtils.trace("arrival_detection");
            eventBus.addEventWithState(pair, "arrival_detection", "platform_arrival_provider", "tracking_started");
        }
    }

    /**
     * Ignores regions whose ticket is no longer tracked. With a known position, a distance equal
     * to filterRadius still passes: with radius 1000, 1000 passes and 1000.4 is dropped. With no
     * position, the check is skipped and the arrival is accepted. The ticket stays in the map
     * afterwards; only cancel removes it.
     */
    public void checkArrival(Session region) {
        boolean closeEnough;
        if (region == null) {
            return;
        }
        app.core.Ticket event = this.activeArrivals.get(((LocationFix) region).id);
        if (event == null) {
            return;
        }
        Tracker manager = ((LocationManager2) this.locationService).getProvider();
        Position wlp = manager.getPosition();
        if (wlp != null) {
            double distance = ((DistanceCalculator) wlp).distanceTo(region);
            // The log message is built only when level-1 logging is on.
            if (Log2.effectiveLevel() <= 1) {
                StringBuilder log = new StringBuilder(500);
                log.append("[PlatformArrivalProvider.isLocationClose] Distance: ");
                log.append(StringUtils.format(distance, 0));
                log.append(" Filter radius: ");
                log.append(StringUtils.format(this.filterRadius, 0));
                Log2.log(1, log.toString());
            }

            closeEnough = !(distance > this.filterRadius);
            if (!closeEnough) {
                Log2.log(1,
                        "[PlatformArrivalProvider.isLocationClose] Filtering out region entered event with distance > filter radius.");
            }
        } else {
            closeEnough = true;
        }
        if (!closeEnough) {
            return;
        }

        if (Log2.effectiveLevel() <= 1) {
            Log2.log(1, "[Ticket arrival triggered] Provider: PlatformArrivalProvider ");
        }
        DiagnosticsReporter eventBus = ((Session2) this.source).diagnostics;
        StringUtils.trace("arrival_detection");
        eventBus.addEventWithState((Ticket) event, "arrival_detection", "platform_arrival_provider", "arrival_detected");
        if (this.listener != null) {
            this.listener.onArrival(event);
        }
    }

    @Override
    public void setSession(ArrivalListener callback) {
        this.listener = callback;
    }

    public static class ArrivalCallback implements Event {

        public PlatformArrivalProvider owner;
        public CompositeSource location;

        public ArrivalCallback() {
        }

        public Event asCallback() {
            StringUtils.register(this);
            return this;
        }

        @Override
        public void onEvent(EventSource context, int target, int eventType, Object data) {
            // Only target 8 with bit 16 set in the event type is handled; everything else is
            // ignored.
            if (8 == target && (eventType & 16) != 0) {
                Session region = (Session) data;
                this.owner.checkArrival(region);
            }
        }
    }

}
