/*
 * Collects diagnostic events per ticket id in a JSON map, writes that map to a file after every
 * added event, and sends it to the server in batches. attach must run first: it sets the host
 * session, starts the file store under the name diag_v2, registers as a listener on the session
 * and its network status, and loads saved events. Events flow from addEvent, addEventWithState or
 * startEvent through addEventData into addEntry, which appends a timestamped entry to the ticket's
 * array. A flush moves up to 32 tickets' events into pendingDiag and enqueues one request task
 * with this reporter as callback; onResult then drops the sent events, while onFailure and onUrl
 * reload the file.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.FileStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.RuleFilter;
import java.util.Enumeration;
import java.util.Vector;

public class DiagnosticsReporter implements Event, PollCallback {

    /**
     * Assigned in attach; most methods cast it to Session2 without a null check, so attach must
     * run before them.
     */
    public MapHost host;
    /**
     * Started in attach with the session's storage key and the name diag_v2; saveDiagnostics
     * writes through its storage and key.
     */
    public StorageUnit store = new StorageUnit();

    /**
     * Map from ticket id to an array of event entries not yet sent; replaced as a whole by
     * loadDiagnostics and by each flush.
     */
    public RuleFilter cachedDiag;
    /**
     * Events of the batch in flight, keyed like cachedDiag; while non-null it blocks further
     * flushes until onResult, onFailure or onUrl clears it.
     */
    public RuleFilter pendingDiag;

    public void attach(EventSource eventSource) {

        host = (MapHost) eventSource;

        StringUtils.debug("diag_v2");

        // The store is started before loadDiagnostics runs and before the listeners below can
        // trigger a save through it.
        store.start(((Session2) host).contextHolder, ((Session2) host).storageKey, null, "diag_v2");

        host.addListener(this);

        ((Session2) host).networkStatus.addListener(this);

        cachedDiag = loadDiagnostics();
    }

    /** Reloads the stored events and drops the pending batch. */
    @Override
    public void onFailure(RequestTask requestTask) {

        // Reloading from the file brings back the failed batch, because saveDiagnostics wrote
        // pending and cached events together while the batch was out.
        cachedDiag = loadDiagnostics();
        pendingDiag = null;
    }

    public void startEvent(String name) {

        // Empty names are ignored; otherwise an event with an empty object payload goes to the
        // account's active tickets through addEventData with no ticket.
        if (StringUtils.isEmpty(name))
            return;

        // 2: object
        RuleFilter data = new JsonValue(2);

        addEventData(null, name, data);
    }

    /** Reloads the stored events and drops the pending batch. */
    @Override
    public void onUrl(String status) {

        cachedDiag = loadDiagnostics();
        pendingDiag = null;
    }

    public final void flushDiagnostics() {

        // A batch is sent only when the job queue is in state 3, history is restored, the network
        // is not failing, the battery manager is active and no earlier batch is pending.
        if (((Session2) host).jobQueue.state != 3 || !((Session2) host).getHistoryManager().restored || ((Session2) host).networkStatus.isFailing() || !((Session2) host).getBatteryManager().isActive() || pendingDiag != null) {

            return;
        }

        // An empty cache sends nothing and leaves pendingDiag null.
        if (((JsonValue) cachedDiag).size() == 0)
            return;

        // Set before the loop so the pending guard holds while requests are built; it is reset
        // below if no request results.
        pendingDiag = new JsonValue(2);

        // Collect diag to send in this batch

        int allowed = ((JsonValue) cachedDiag).size();

        // Sized for every cached ticket, which is more than can be used when over 32 are cached.
        SortableVector<RouteRequest> requests = new SortableVector<RouteRequest>(allowed);

        long now = ((Session2) host).getServerTime();

        // Two days
        long maxAge = 172800000L;

        ((Session2) host).config.getExpiryWindow();

        // Keys after the first 32 stay cached for a later batch.
        JsonValue remaining = new JsonValue(2);

        // Counts every key seen, used or dropped, so only the first 32 keys in enumeration order
        // are considered for this batch.
        int ticketCount = 0;

        Enumeration keys = ((JsonValue) cachedDiag).keys();

        while (keys.hasMoreElements()) {

            String ticketId = (String) keys.nextElement();

            if (ticketCount >= 32) {

                RuleFilter value = ((JsonValue) cachedDiag).getElement(ticketId);

                remaining.putValue(ticketId, value);
            }
            else {
                // Among the first 32 keys, unknown tickets, invalid ones and those whose end time
                // lies more than two days before now land in neither remaining nor pendingDiag, so
                // their events are dropped.
                Ticket handle = (Ticket) ((Session2) host).getHistoryManager().getTicketById(ticketId);

                if (null != handle) {

                    Ticket ticket = (Ticket) handle;

                    if (ticket.valid && now <= ticket.endTime + maxAge) {

                        JsonValue cachedData = (JsonValue) ((JsonValue) cachedDiag).getElement(ticketId);

                        int diagCount = cachedData.size();
                        boolean oversized = diagCount > 32;

                        // Keeps the first 32 entries by removing from the end: with 40 entries,
                        // indices 39 down to 32 are removed.
                        while (diagCount > 32) {
                            diagCount--;
                            cachedData.removeElement(diagCount);
                        }

                        // Records a truncated state event for this ticket through addEntry.
                        if (oversized)
                            addEventWithState(handle, "diagnostics", "state", "truncated");

                        // One append request per ticket; the same array is also kept in
                        // pendingDiag so it can be written back if the batch fails.
                        RouteRequest request = new TicketAppendRequest(host, ticketId, cachedData);

                        requests.addElement(request);

                        ((JsonValue) pendingDiag).putValue(ticketId, cachedData);
                    }
                }
            }

            ticketCount++;
        }

        // Only the overflow keys stay cached, and events added while the batch is out go into this
        // map.
        cachedDiag = remaining;

        if (requests.size() > 0) {

            StringUtils.retain(this);

            PollCallback callback = this;

            // This reporter is passed as the callback whose onResult and onFailure settle
            // pendingDiag.
            RequestTask requestTask = new RequestTask(host, callback, requests);

            ServiceCallbacks batchController = ((Session2) host).getWorkQueue();

            FlushTask batch = new FlushTask(host, requestTask);

            ((TaskScheduler2) batchController).enqueue(batch);
        }
        else {

            // No ticket qualified, so the guard is cleared to allow the next flush.
            pendingDiag = null;
        }
    }

    public final RuleFilter loadDiagnostics() {

        RuleFilter savedDiag = null;

        boolean clearStore = false;

        try {
            // A failing load is handled like an empty one: the file is deleted and an empty object
            // returned.
            savedDiag = store.load();
        }
        catch (Exception e) {

            clearStore = true;
        }

        if (savedDiag != null) {

            long total = 0;

            JsonValue obj = (JsonValue) savedDiag;

            Enumeration keys = obj.keys();

            while (keys.hasMoreElements()) {

                String key = (String) keys.nextElement();

                JsonValue jsonValue = (JsonValue) obj.getElement(key);

                // Sums entries across all tickets; over 1024 wipes the whole file, e.g. tickets
                // with 400, 400 and 300 entries reach 1100 at the third and trigger the delete.
                total += jsonValue.size();

                if (total > 1024) {

                    clearStore = true;

                    break;
                }
            }
        }
        else {

            // Nothing stored also takes the delete path, so an empty file logs the
            // excessive-events message too.
            clearStore = true;
        }

        if (clearStore) {

            StringUtils.debug("Excessive diagnostic" + ' ' + "events in cache. Deleting stored events.");

            Log2.log(4, "Excessive diagnostic" + ' ' + "events in cache. Deleting stored events.");

            // Deletes the file at the key built from the session storage key and diag_v2, the same
            // name the store was started with.
            FileStore.openPrimary(((Session2) host).contextHolder.context, null, true).deleteFile(StorageUnit.buildKey(((Session2) host).storageKey, "diag_v2"));

            savedDiag = new JsonValue(2);
        }

        if (Log2.effectiveLevel() <= 2)
            Log2.log(2, TimeFormat.serialize(savedDiag));

        return savedDiag;
    }

    /**
     * Writes the cached map, or while a batch is pending the pending events merged with newer
     * cached ones, so a reload after a failure loses neither.
     */
    public final void saveDiagnostics() {

        RuleFilter storedDiag;

        if (null == pendingDiag) {

            storedDiag = cachedDiag;
        }
        else {
            JsonValue merged = new JsonValue(2);

            storedDiag = merged;

            Enumeration keys = ((JsonValue) pendingDiag).keys();

            // Copy pending batch
            while (keys.hasMoreElements()) {

                String key = (String) keys.nextElement();

                JsonValue pending = (JsonValue) ((JsonValue) pendingDiag).getElement(key);

                RuleFilter clone = pending.clone();

                merged.putValue(key, clone);
            }

            // Merge in the events cached since the batch was taken

            keys = ((JsonValue) cachedDiag).keys();

            // Example: pending {A:[e1]} and cached {A:[e2], B:[e3]} give {A:[e1, e2], B:[e3]}.
            while (keys.hasMoreElements()) {

                String key = (String) keys.nextElement();

                RuleFilter saved = merged.getElement(key);

                RuleFilter current = ((JsonValue) cachedDiag).getElement(key);

                if (saved == null) {

                    merged.putValue(key, current);
                }
                else {
                    JsonValue clone = (JsonValue) current;

                    for (int i = 0, n = clone.size(); i < n; i++) {

                        RuleFilter value = clone.getElement(i);

                        ((JsonValue) saved).addElement(value);
                    }
                }
            }
        }

        // Only reached with nothing pending and cachedDiag not yet loaded.
        if (null == storedDiag)
            return;

        if (Log2.effectiveLevel() <= 2)
            Log2.log(2, TimeFormat.serialize(storedDiag));

        StorageUnit store = this.store;

        FileStore dir = store.storage;

        // Without storage nothing is written and no error is reported.
        if (dir != null)
            dir.writeText(store.key, TimeFormat.serialize(storedDiag));
    }

    /** Arguments name and value will be used as name/value pair for this
     * event. */
    public void addEvent(String thread, String name, String value) {

        // The thread argument becomes the event's e field, and with no ticket the event goes to
        // the account's active tickets.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value))
            return;

        RuleFilter data = new JsonValue(2);

        JsonValue datum = (JsonValue) data;

        if (datum.members != null)
            datum.putString(name, value);

        addEventData(null, thread, datum);
    }

    /** Used to store specific state into an event. */
    public void addEventWithState(Ticket ticket,
                                  String threadName,
                                  String name, String value) {

        // An empty name or value drops the event; otherwise it goes to the given ticket, or to the
        // account's tickets when ticket is null.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value))
            return;

        RuleFilter data = new JsonValue(2);

        JsonValue datum = (JsonValue) data;

        if (datum.members != null)
            datum.putString(name, value);

        addEventData(ticket, threadName, datum);
    }

    /** Saves one event for the given ticket, or for the account's tickets
     * up to the first inactive one when no ticket is given. */
    public void addEventData(Ticket ticket,
                             String thread, RuleFilter data) {

        if (StringUtils.isEmpty(thread) || data == null)
            return;

        JsonValue datum = (JsonValue) data;

        // Only object payloads are accepted, and nothing happens before attach has set host.
        if (datum.type != 2 || host == null) {

            return;
        }

        // Only when the configuration has the key
        String key = "g.diagDat";

        RuleFilter config = ((Session2) host).config.store;

        StringUtils.debug(key);

        // Without a g.diagDat key in the session configuration every event is discarded.
        if (!((JsonValue) config).hasKey(key)) {

            return;
        }

        // The payload itself gains the e field, and that same object is then used for every ticket
        // entry it is added to.
        if (datum.members != null)
            datum.putString("e", thread);

        if (ticket != null) {

            addEntry(ticket, data);
        }
        else {
            HistoryManager accountSync = ((Session2) host).getHistoryManager();

            Vector records = accountSync.tickets;

            int count = records.size();

            for (int i = 0; i < count; i++) {

                Ticket record = (Ticket) records.elementAt(i);

                // Stops at the first inactive ticket, so later tickets get no entry even if they
                // are active.
                if (!record.isActive())
                    return;

                addEntry(record, data);
            }
        }
    }

    public final void addEntry(Ticket ticket, RuleFilter data) {

        HistoryManager accountSync = ((Session2) host).getHistoryManager();

        // Events are dropped until the history manager reports restored, and for tickets that have
        // no id or are not valid.
        if (!accountSync.restored) {

            return;
        }

        String ticketId = ((Ticket) ticket).ticketId;

        if (StringUtils.isEmpty(ticketId) || !((Ticket) ticket).valid)
            return;

        // The first event for a ticket creates its array in the cache.
        RuleFilter diagnostics = ((JsonValue) cachedDiag).getElement(ticketId);

        if (diagnostics == null) {

            // 1: array
            diagnostics = new JsonValue(1);

            ((JsonValue) cachedDiag).putValue(ticketId, diagnostics);
        }

        long time = ((Session2) host).getServerTime();

        // Stamps are clamped to the ticket's end: with end time 1000 and server time 1500, t is
        // 1000.
        time = Math.min(time, ((Ticket) ticket).endTime);

        JsonValue entry = new JsonValue(2);

        if (entry.members != null)
            entry.putLong("t", time);

        long pid = 42L;

        if (entry.members != null)
            entry.putLong("pid", pid);

        String name = "diag";

        if (entry.members != null)
            entry.putString("n", name);

        if (entry.members != null)
            entry.members.put("v", data);

        if (((JsonValue) diagnostics).elements != null)
            ((JsonValue) diagnostics).elements.addElement(entry);

        // Every added event rewrites the whole map to storage.
        saveDiagnostics();
    }

    @Override
    public void onEvent(EventSource source, int id, int flag, Object data) {

        // Bits are tested in order and only the first one set is handled: flag 0x24 under id 1
        // flushes and skips the platform event.
        if (1 == id) {

            if ((flag & 4) != 0) {

                flushDiagnostics();
            }
            else if ((flag & 0x20) != 0) {

                StringUtils.debug("platform");

                addEvent("platform", "state", "started");

                // Reaches the history manager through the event source rather than host.
                HistoryManager accountSync = ((Session2) source).getHistoryManager();

                accountSync.notifyListeners(this);
            }
            else if ((0x8000 & flag) != 0) {

                EventSource ticket = (Ticket) data;

                StringUtils.retain(this);

                // Subscribes to this ticket's events; the 0x10000 branch below removes the
                // subscription.
                ticket.addListener((Event) this);
            }
            else if ((0x10000 & flag) != 0) {

                EventSource ticket = (Ticket) data;

                StringUtils.retain(this);

                ticket.removeListener((Event) this);
            }
        }
        else if (4 == id) {

            // Bit 1 or 2 reports the ticket to the battery manager; only bit 2 also records an
            // expired state event.
            if ((flag & 3) != 0) {

                Ticket ticket = (Ticket) data;

                ((Session2) host).getBatteryManager().reportState(ticket);

                if ((flag & 2) != 0) {

                    addEventWithState(ticket, "ticket", "state", "expired");
                }
            }
        }
        else if (5 == id) {

            // Bit 2 or 0x40 triggers a flush, which still returns early unless every condition in
            // flushDiagnostics holds.
            if ((flag & 2) != 0 || (flag & 0x40) != 0) {

                flushDiagnostics();
            }
        }
    }

    @Override
    public void onResult(RequestTask requestTask) {

        // Success drops the sent events, then saves so the file holds only events cached since the
        // batch was taken.
        pendingDiag = null;

        saveDiagnostics();
    }

    /**
     * Wraps the request task for the session work queue; created only by flushDiagnostics.
     */
    public static class FlushTask extends BatchRequest {

        public FlushTask(MapHost host, RequestTask task) {

            super(host, task);
        }

        @Override
        public void onComplete() {

            super.onComplete();

            // Gives up when not cancelled and more than one attempt was made: the events wait in
            // the file for the next flush.
            if (!stopped && retryCount > 1) {

                cancel();

                onFailure();
            }
        }
    }
}
