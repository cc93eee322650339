/*
 * Monitors circular regions with LocationManager proximity alerts, giving each region its own
 * registered receiver and PendingIntent, and reports enter and exit to one Observer. addSession
 * starts an alert when location permission is held. Otherwise it queues the region, and a handler
 * task retries every 15 seconds until permission appears, then re-adds the queue through onResult.
 * removeSession tears down one region's alert and receiver, and getItems returns all monitored
 * regions while stopping each.
 */
package app.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;

import app.location.api.Collector;
import app.location.api.ItemCollection;
import app.location.api.Observer;
import app.location.api.Position;
import app.location.api.Session;
import app.sync.LocationFix;
import app.sync.Log2;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Region monitoring based on LocationManager proximity alerts.
 */
public class LocationProximityProvider implements Collector {

    /**
     * Bound to one region; it keeps the PendingIntent so removeSession can cancel the matching
     * alert.
     */
    public class RegionReceiver extends BroadcastReceiver {

        public PendingIntent pendingIntent;
        public Session region;

        public RegionReceiver(PendingIntent pendingIntent, Session region) {
            this.pendingIntent = pendingIntent;
            this.region = region;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.startsWith("com.briroto.android.hal.proximity.REGION") && (null != listener)) {
                // A missing extra counts as entering because the default is true.
                boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
                if (entering) {
                    listener.onEnter(region);
                } else {
                    listener.onExit(region);
                }
            }
        }
    }

    public class PendingRemovalTask implements Runnable {

        public LocationProximityProvider owner;

        public PendingRemovalTask(LocationProximityProvider owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // This is cleared first so that scheduleRemoval, called below when permission is still
            // missing, can post a fresh retry; the queue is kept.
            refreshTask = null;
            if (!LocationStatus.hasLocationPermission(context)) {
                scheduleRemoval(owner, null);
            } else {
                // onResult passes each queued region to addSession, which starts monitoring it.
                // The queue is emptied afterwards.
                onResult(pendingRemovals);
                pendingRemovals.clear();
            }
        }
    }

    public Observer listener;
    public Context context;
    public LocationManager locationManager;
    /**
     * Keys are the monitored regions; a region is added only after its receiver and alert are set
     * up.
     */
    public SynchronizedMap<Session, RegionReceiver> regions;
    /**
     * Regions waiting for location permission; the queue is created on first use, so it may be
     * null.
     */
    public SortableVector<Session> pendingRemovals;
    /**
     * At most one retry is posted at a time; null means none is pending.
     */
    public PendingRemovalTask refreshTask;
    /**
     * new Handler() binds to the constructing thread's Looper, so the provider must be built on a
     * thread that has one.
     */
    public Handler handler;

    private static final long REFRESH_INTERVAL = 15L * 1000L;

    /**
     * Constructor for the LocationProximityProvider.
     * @param context Context which may be used for location notifications.
     */
    public LocationProximityProvider(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        regions = new SynchronizedMap<Session, RegionReceiver>();
        handler = new Handler();
    }

    @Override
    public void setPosition(Position position) {
        // not supported
    }

    @Override
    public void removeSession(Session region) {
        // cancel any pending removals for this region
        if ((null != pendingRemovals) && (null != region)) {
            // Dropping a queued region means the pending retry will not add it.
            pendingRemovals.remove(region);
        }

        // Once nothing is queued, the posted retry is cancelled.
        if ((null == pendingRemovals) || (pendingRemovals.size() == 0)) {
            if (null != refreshTask) {
                handler.removeCallbacks(refreshTask);
                refreshTask = null;
            }
        }

        RegionReceiver receiver = regions.get(region);
        if (null == receiver) {
            return;
        }
        // Without permission the region stays in regions and its receiver stays registered.
        if (!LocationStatus.hasLocationPermission(context)) {
            return;
        }
        Log2.log(1, "ProximityProvider: stopMonitoring: Region Count: " + regions.size());
        locationManager.removeProximityAlert(receiver.pendingIntent);
        context.unregisterReceiver(receiver);
        regions.remove(region);
    }

    @Override
    public void addObserver(Observer listener) {
        this.listener = listener;
    }

    @Override
    public void addSession(Session region) {
        if (regions.containsKey(region)) {
            return;
        }

        if (!LocationStatus.hasLocationPermission(context)) {
            scheduleRemoval(this, region);
            return;
        }
        Log2.log(1, "ProximityProvider: startMonitoring: Region Count: " + regions.size());
        // Each region gets its own action: the shared prefix, an underscore and its hashCode.
        // Distinct actions keep getBroadcast with request code 0 from returning one shared
        // PendingIntent, and RegionReceiver's prefix check accepts them.
        String action = "com.briroto.android.hal.proximity.REGION_" + region.hashCode();
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        RegionReceiver receiver = new RegionReceiver(pending, region);
        context.registerReceiver(receiver, new IntentFilter(action));
        // An expiration of -1 asks LocationManager never to expire the alert; the region must be a
        // LocationFix for the radius cast.
        locationManager.addProximityAlert(
                region.latitude(),
                region.longitude(),
                (float) ((LocationFix) region).rds,
                -1,
                pending);
        regions.put(region, receiver);
    }

    @Override
    public void onResult(ItemCollection<Session> items) {
        Iterator<Session> i = items.iterator();
        while (i.hasNext()) {
            addSession(i.next());
        }
    }

    @Override
    public ItemCollection<Session> getItems() {
        // return copy of set of regions
        SortableVector<Session> result = new SortableVector<Session>(regions.size());
        // Keys are copied first because removeSession below removes entries from regions.
        Enumeration<Session> i = regions.keys();
        while (i.hasMoreElements()) {
            result.addElement((Session) i.nextElement());
        }

        // Regions are only dropped from the map while permission is held; without it they are
        // returned but stay monitored.
        for (Session region : result) {
            removeSession(region);
        }

        return result;
    }

    public void scheduleRemoval(LocationProximityProvider owner, Session session) {
        // no location access yet, queue the region and retry later
        if (session != null) {
            if (null == pendingRemovals) {
                pendingRemovals = new SortableVector<Session>();
            }

            // A region already queued is not queued twice.
            if (!pendingRemovals.contains(session)) {
                pendingRemovals.add(session);
            }
        }
        if (null == refreshTask) {
            refreshTask = (LocationProximityProvider.this).new PendingRemovalTask(owner);
            // postDelayed returns false when the Looper is exiting; resetting refreshTask lets a
            // later call try to post again.
            if (!handler.postDelayed(refreshTask, REFRESH_INTERVAL)) {
                refreshTask = null;
            }
        }
    }
}
