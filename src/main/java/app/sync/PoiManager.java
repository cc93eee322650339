/*
 * Keeps the session's POI list in step with the server and announces changes as type-26 events.
 * attach binds the session, takes its config as state, registers a PoiChangeListener on that
 * config and calls refresh. refresh queues a GetPoisJob whose PoiSyncListener merges the reply
 * into pois and poiById, emitting code 2 per added item, 8 per removed item and 1 with the whole
 * list. Without sharing or linked accounts it only posts the current list once. Listener and
 * property calls delegate to dispatcher.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.ItemCollection;
import app.location.api.RuleFilter;
import java.util.Vector;

public class PoiManager implements RouteListener2
{
    public EventBus dispatcher;

    public MapHost session;

    /**
     * The session config, read as AppConfig for shareAllowed and accountsLinked.
     */
    public Listener state;

    public SortableVector<ProfileSnapshot> pois;

    /**
     * Index used to match server entries: filled under each POI's label and looked up with the
     * reply's id field.
     */
    public SynchronizedMap<String, ProfileSnapshot> poiById;

    /**
     * Set after a reply of type 1 or the one-off local post, so the local post happens at most
     * once.
     */
    public boolean loaded;

    public PoiChangeListener listener;

    public PoiManager()
    {
        StringUtils.trace("PoiManager");
        dispatcher = new EventBus("PoiManager");
        pois = new SortableVector<ProfileSnapshot>();
        poiById = new SynchronizedMap<String, ProfileSnapshot>();
        loaded = false;
    }

    /**
     * Must run before refresh, which casts state and session without null checks.
     */
    public void attach(EventSource p1)
    {
        session = (MapHost)p1;
        state = ((Session2)session).config;
        listener = new PoiChangeListener(this);
        ((Session2)session).config.addListener(listener);
        refresh();
    }

    @Override
    public boolean addListener(Event p1)
    {
        return dispatcher.addListener(p1);
    }

    @Override
    public ItemCollection<Event> getListeners()
    {
        return dispatcher.listeners;
    }

    @Override
    public boolean removeListener(Event p1)
    {
        return dispatcher.removeListener(p1);
    }

    @Override
    public void onEvent(EventSource p1, int p2, int p3, Object p4)
    {
        dispatcher.dispatch((EventSource) this, p1, p2, p3, p4);
    }

    @Override
    public void setProperty(long p1, Object p3)
    {
        dispatcher.values.put(p1, p3);
    }

    public void refresh()
    {
        // Fetches only while sharing is allowed or accounts are linked; onSuccess sets
        // shareAllowed from whether POIs remain, so once every POI is gone and no account is
        // linked, later refreshes stop fetching.
        if (((AppConfig)state).shareAllowed || ((AppConfig)state).accountsLinked) {
            GetPoisJob localGetPoisJob = new GetPoisJob(session, new PoiSyncListener(this));
            BatchSyncManager localNetworkQueue = ((Session2)session).jobQueue;
            BatchSyncManager BatchSyncManager = (BatchSyncManager)localNetworkQueue;
            BatchSyncManager.enqueue(localGetPoisJob, false, true);
        } else {
            if (!loaded) {
                loaded = true;
                // Posts event 26/1 with the current, possibly empty, list through DeferredAction.
                DeferredAction.post(session, (Event) this, 26, 1, pois);
            }
        }
    }

    public static class PoiChangeListener implements Event
    {
        public PoiManager owner;

        public PoiChangeListener(PoiManager owner)
        {
            this.owner = owner;
        }

        @Override
        public void onEvent(EventSource src, int type, int code, Object arg)
        {
            // Refreshes on type 11 events whose code has bit 8 set, such as the one
            // LinkedAccountsManager sends when accountsLinked flips.
            if (11 == type) {
                if ((code & 8) != 0) {
                    owner.refresh();
                }
            }
        }
    }

    public static class PoiSyncListener implements BaseRequest2.Callback
    {
        public PoiManager owner;

        public PoiSyncListener(PoiManager owner)
        {
            this.owner = owner;
        }

        @Override
        public void onSuccess(BaseRequest2 req, RuleFilter data, RuleFilter validator)
        {
            // Replies of any other type are ignored, leaving pois and loaded as they were.
            if (1 == ((JsonValue)data).type) {
                this.owner.loaded = true;
                // Copy of the list before the merge; each matched POI is struck from it, so what
                // remains are POIs the server no longer lists.
                Vector localSortableVector = (SortableVector)this.owner.pois.clone();
                JsonValue data1 = (JsonValue)data;
                int size = data1.size();
                boolean valid = false;
                for (int k = 0; k < size; k++) {
                    RuleFilter element = data1.getElement(k);
                    StringUtils.trace("id");
                    JsonValue data2 = (JsonValue) element;
                    String id = data2.getString("id");
                    // An empty id skips the lookup, so that element is always added as a new POI.
                    ProfileSnapshot local = (StringUtils.isEmpty(id) ? null : this.owner.poiById.get(id));
                    if (local == null) {
                        ProfileSnapshot poi = new ProfileSnapshot();
                        poi.readFrom(data2);
                        this.owner.pois.addElement(poi);
                        String label = poi.label;
                        if (label != null) {
                            // A POI with a null label is listed but not indexed, so a later reply
                            // cannot find it here.
                            this.owner.poiById.put(label, poi);
                        }
                        PoiManager poiManager = this.owner;
                        poiManager.onEvent(poiManager.session, 26, 2, poi);
                    } else {
                        local.readFrom(data2);
                        localSortableVector.removeElement(local);
                    }
                }
                // Example: held [P1, P2] and reply [P1, P3] update P1, add P3 with 26/2, remove P2
                // with 26/8, and end with 26/1 carrying [P1, P3].
                int j = localSortableVector.size();
                for (int k = 0; k < j; k++) {
                    ProfileSnapshot local1 = (ProfileSnapshot)localSortableVector.elementAt(k);
                    String label = ((ProfileSnapshot)local1).label;
                    // Leftovers with an empty label stay in pois and produce no removal event.
                    if (!StringUtils.isEmpty(label)) {
                        this.owner.pois.removeElement(local1);
                        String localString1 = ((ProfileSnapshot)local1).label;
                        if (localString1 != null)
                            this.owner.poiById.remove(localString1);
                        PoiManager poiManager = this.owner;
                        poiManager.onEvent(poiManager.session, 26, 8, local1);
                    }
                }
                if (this.owner.pois.size() > 0)
                    valid = true;
                AppConfig manager = (AppConfig)this.owner.state;
                // shareAllowed follows whether any POI remains, and is persisted under g.poiCrtd
                // only when it changes.
                if (valid != manager.shareAllowed) {
                    manager.shareAllowed = valid;
                    RuleFilter store = manager.store;
                    StringUtils.trace("g.poiCrtd");
                    ((JsonValue)store).putBoolean("g.poiCrtd", manager.shareAllowed);
                    manager.saveConfig();
                }
                PoiManager poiManager = this.owner;
                poiManager.onEvent(poiManager.session, 26, 1, poiManager.pois);
            }
        }

        /**
         * Failures are dropped: no event and no retry.
         */
        @Override
        public void onFailure(BaseRequest2 param1, String param2)
        {
        }
    }
}
