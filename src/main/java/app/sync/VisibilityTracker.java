/*
 * Keeps routes refreshed for tickets that need them: trackedItems maps each qualifying ticket to a
 * RouteUpdater, and tickets whose destinations lie within 150 of an updater's context share it.
 * setActive(true) creates the map, registers the tracker with the host once and scans existing
 * tickets; later host and ticket events call updateItem, which tracks, regroups or untracks one
 * ticket. setActive(false) finishes and disposes every updater and drops the map.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;
import app.device.DispatchListener;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.Coordinates;
import java.util.Enumeration;
import java.util.Vector;

public class VisibilityTracker implements Event, DispatchListener, TrackerListener {
    public MapHost host;
    public Connection adapter;
    public SynchronizedMap<ExpiringRecord, Channel> trackedItems;
    public boolean active = false;
    public int mode = 0;
    public int pendingFlags = 0;
    public boolean attached = false;
    public boolean paused = false;
    public int phase = 0;
    public boolean registered = false;
    public boolean dirty = false;

    @Override
    public void onEvent(EventSource connection, int type, int flags, Object payload) {
        if (this.active) {
            if (1 == type) {
                // Within type 1 only the first matching flag is handled.
                if ((flags & 32) != 0) {
                    Connection acc = this.adapter;
                    Event handle = getHandle();
                    ((HistoryManager) acc).notifyListeners(handle);
                } else if ((32768 & flags) != 0) {
                    EventSource summary = (ExpiringRecord) payload;
                    // Mask 18 tests bits 2 and 16 of the ticket state; only such tickets are
                    // updated and subscribed.
                    if ((((Ticket) summary).state & 18) != 0) {
                        updateItem((ExpiringRecord) payload);
                        summary.addListener(getHandle());
                    }
                } else if ((65536 & flags) != 0) {
                    updateItem((ExpiringRecord) payload);
                    ((ExpiringRecord) payload).addListener(getHandle());
                }
            } else if (4 == type) {
                // Type 4 flags are tested independently, so one event may call updateItem several
                // times, which leaves an unchanged ticket as it is after the first call.
                if ((flags & 64) != 0) {
                    updateItem((ExpiringRecord) payload);
                }
                if ((flags & 8) != 0) {
                    updateItem((ExpiringRecord) payload);
                }
                if ((16777216 & flags) != 0) {
                    updateItem((ExpiringRecord) payload);
                }
                if ((flags & 16384) != 0 && 1 == this.mode) {
                    updateItem((ExpiringRecord) payload);
                }
                if ((flags & 2) != 0) {
                    updateItem((ExpiringRecord) payload);
                    ((ExpiringRecord) payload).addListener(getHandle());
                }
                if ((flags & 1) != 0) {
                    TravelMode evt = new TravelMode(this.pendingFlags, null);
                    Ticket summary2 = (Ticket) payload;
                    // Applies only to a remote, valid ticket whose state shares no bit with its
                    // blocked states; the new TravelMode built from pendingFlags is sent, and
                    // event 1024 posted, only when the ticket also has a session and an id.
                    if (!summary2.local && summary2.valid && (summary2.blockedStates & summary2.state) == 0) {
                        summary2.transitMode = evt;
                        if (summary2.session != null && !StringUtils.isEmpty(summary2.ticketId)) {
                            summary2.dispatcher.sendTravelMode(summary2, evt);
                            summary2.postEvent(summary2, 1024);
                        }
                    }
                }
            }
        }
        if (this.attached) {
        }
    }

    public void setActive(boolean active2) {
        // Unchanged values do nothing; without a host only the flag flips, so no map is made and
        // nothing registers. Registration happens at most once and is not undone on deactivation.
        if (active2 != this.active) {
            if (this.host != null) {
                if (active2) {
                    if (this.trackedItems == null) {
                        this.trackedItems = new SynchronizedMap<>();
                    }
                    if (!this.registered) {
                        this.host.addListener(getHandle());
                        this.registered = true;
                    }
                    scanVisible();
                } else {
                    Enumeration<ExpiringRecord> enumeration2 = this.trackedItems.keys();
                    while (enumeration2.hasMoreElements()) {
                        ExpiringRecord summary = enumeration2.nextElement();
                        // A zeroed ETA update goes out only once the session has started; the
                        // updater is then finished and disposed once per ticket, so an updater
                        // shared by several tickets gets one call for each.
                        if (((Session2) this.host).started) {
                            ((Ticket) summary).sendEtaUpdate(0, 0, 0, 0, null);
                        }
                        RouteUpdater islock = (RouteUpdater) this.trackedItems.get(summary);
                        islock.onRequestDone(summary);
                        islock.dispose();
                    }
                    this.trackedItems.clear();
                    this.trackedItems = null;
                }
            }
            this.active = active2;
        }
    }

    /**
     * Stops at the first inactive ticket, so active tickets after it are not examined here.
     */
    public final void scanVisible() {
        Vector tickets = ((HistoryManager) this.adapter).tickets;
        int size = tickets.size();
        for (int i = 0; i < size; i++) {
            Ticket ticket = (Ticket) tickets.elementAt(i);
            if (!ticket.isActive()) {
                return;
            }
            updateItem(ticket);
        }
    }

    /**
     * Calls StringUtils.register with this tracker each time a handle is handed out.
     */
    public final Event getHandle() {
        StringUtils.register(this);
        return this;
    }

    public boolean isAttached() {
        return this.attached && 4 == this.phase;
    }

    /**
     * Reuses the first updater found whose context is within 150 of the destination, else makes
     * one for it with owner defaulting to the host; the ticket joins that updater's pending map
     * with 0 and the updater is refreshed. Example: destinations 100 apart share one updater.
     */
    public final void track(ExpiringRecord item) {
        RouteUpdater islock;
        Enumeration<ExpiringRecord> enumeration = this.trackedItems.keys();
        while (true) {
            if (!enumeration.hasMoreElements()) {
                islock = null;
                break;
            }
            RouteUpdater tmp = (RouteUpdater) this.trackedItems.get(enumeration.nextElement());
            if (isNear(((Ticket) item).destination, tmp.getContext())) {
                islock = tmp;
                break;
            }
        }
        if (islock == null) {
            islock = new RouteUpdater(((Ticket) item).destination);
            MapHost parent = this.host;
            if (islock.owner == null) {
                islock.owner = parent;
            }
        }
        islock.pending.put(item, 0L);
        islock.refresh(true);
        this.trackedItems.put(item, islock);
    }

    public final void updateItem(ExpiringRecord item) {
        boolean require;
        if (this.active) {
            // A ticket needs a route when it is active, visible and has a destination and session,
            // and either mode is 0, the session is active or the ticket is within its deadline.
            if ((this.mode == 0 || ((Session2) this.host).active || ((Ticket) item).isWithinDeadline()) && ((Ticket) item).isActive() && ((Ticket) item).isVisible() && ((Ticket) item).destination != null && ((Ticket) item).session != null) {
                require = true;
            } else {
                require = false;
            }
            if (require) {
                Channel parent = this.trackedItems.get(item);
                if (parent != null) {
                    // A tracked ticket whose destination now lies 150 or more from its updater's
                    // context is moved to a matching or new updater; otherwise nothing changes.
                    if (!isNear(((Ticket) item).destination, ((RouteUpdater) parent).context)) {
                        untrack(item, parent);
                        track(item);
                        return;
                    }
                    return;
                }
                track(item);
                return;
            }
            Channel parent2 = this.trackedItems.get(item);
            if (parent2 != null) {
                untrack(item, parent2);
                // In mode 1 a still-active ticket that no longer qualifies also loses its route
                // and ETA.
                if (1 == this.mode && ((Ticket) item).isActive()) {
                    ((Ticket) item).route = null;
                    ((Ticket) item).etaTime = 0;
                    ((Ticket) item).etaTimestamp = 0;
                }
            }
        }
    }

    public final void untrack(ExpiringRecord item, Channel parent) {
        boolean require;
        RouteUpdater islock = (RouteUpdater) parent;
        islock.pending.remove(item);
        // The timer is cancelled and the updater disposed only once no ticket remains pending on
        // it.
        if (islock.pending.size() == 0) {
            islock.cancelTimer();
        }
        this.trackedItems.remove(item);
        if (islock.pending.size() > 0) {
            require = true;
        } else {
            require = false;
        }
        if (!require) {
            islock.dispose();
        }
    }

    public final boolean isNear(Coordinates p1, Coordinates p2) {
        // The distance is truncated to int before comparing, so 149.9 counts as near and 150 does
        // not.
        return ((int) DistanceCalculator.distance(p1.latitude(), p1.longitude(), p2.latitude(), p2.longitude())) < 150;
    }
}
