/*
 * Monitors regions as geofences through a reflectively loaded fused location client, sharing one
 * receiver and one PendingIntent across all regions. addSession stores each region by its
 * LocationFix id. On first use it also creates and connects the client and registers the receiver,
 * and onConnected then sets monitoring and submits geofences for every stored region. While
 * monitoring, addSession and removeSession go straight to the client; before that they only change
 * the map. Removing the last region unregisters the receiver and disconnects the client.
 */
package app.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.playservices.api.ApiCallbacks;
import app.playservices.api.ApiResult;
import app.playservices.api.PlayServicesLoader;
import app.playservices.fused.FusedClient;
import app.playservices.fused.Geofence;
import gms.connection.GoogleApiClientWrapper;
import app.playservices.stub.FusedLocationClient;
import app.playservices.modern.ModernLocationClient;
import app.location.api.Collector;
import app.location.api.ItemCollection;
import app.location.api.Observer;
import app.location.api.Position;
import app.location.api.Session;
import app.sync.LocationFix;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PlatformProximityProvider implements Collector, ApiCallbacks.ConnectionCallbacks,
    ApiCallbacks.ResultCallback, FusedClient.GeofenceConnectionListener, FusedClient.GeofenceResultListener {

    public class PlatformRegionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.startsWith("com.briroto.android.hal.proximity.REGION")) {
                    if (null == listener) {
                        return;
                    }

                    FusedClient.GeofencingEvent event;
                    // The event wrapper depends on which API flavour PlayServicesLoader selected;
                    // with neither flavour nothing is reported.
                    if (PlayServicesLoader.useModernApi) {
                        event = new FusedLocationClient.GeofencingEventWrapper(intent);
                    } else if (PlayServicesLoader.useLegacyApi) {
                        event = new ModernLocationClient.ActivityEventParser(intent);
                    } else {
                        event = null;
                    }
                    if ((null == event) || event.hasError()) {
                        return;
                    }

                    // 1 = enter, 2 = exit
                    int geofenceTransition = event.getGeofenceTransition();
                    // Bit 1 means enter and bit 2 means exit, and a value with neither is dropped;
                    // a combined value of 3 passes here but matches neither branch below.
                    boolean validTransition = ((geofenceTransition & 1) != 0) ||
                        ((geofenceTransition & 2) != 0);

                    if (!validTransition) {
                        return;
                    }

                    List<Geofence> list = event.getTriggeringGeofences();
                    for (int i = 0; i < list.size(); i++) {
                        String requestId = list.get(i).getRequestId();
                        // Only ids that start with this instance's random prefix are handled, so
                        // geofences set by another instance are ignored.
                        if (0 == requestId.indexOf(regionKeyPrefix)) {
                            int comma = requestId.indexOf(",");
                            // Everything after the first comma is the region id, so
                            // "0A1B2C3D,store7" gives "store7"; the hex prefix holds no comma, so
                            // ids containing commas stay whole.
                            requestId = requestId.substring(1 + comma);
                            // A region removed after its geofence was added is not found and is
                            // skipped.
                            Session region = regions.get(requestId);
                            if (null != region) {
                                if (1 == geofenceTransition) {
                                    listener.onEnter(region);
                                } else {
                                    if (2 == geofenceTransition) {
                                        listener.onExit(region);
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                // failures while handling the broadcast are ignored
            }
        }
    }

    public Observer listener;
    public FusedClient geofenceClient;
    public PlatformRegionReceiver receiver;
    public Context context;
    /**
     * Maps each LocationFix id to its region; the same id is embedded in the geofence request id.
     */
    public SynchronizedMap<String, Session> regions;
    /**
     * True from onConnected until a disconnect or teardown; it decides whether adds and removes
     * reach the client or only the map.
     */
    public boolean monitoring;
    /**
     * Eight hex digits from DeviceInfo.randomHex, new for each instance, that tag every request id
     * this instance creates.
     */
    public String regionKeyPrefix;
    public String regionAction;
    public PendingIntent pendingIntent;

    public PlatformProximityProvider(Context context) {
        this.context = context;
        regions = new SynchronizedMap<String, Session>();
        monitoring = false;
        regionKeyPrefix = DeviceInfo.randomHex();
        this.regionAction = "com.briroto.android.hal.proximity.REGION";

        Intent intent = new Intent(regionAction);
        intent.setPackage(this.context.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // One PendingIntent serves all geofences; FLAG_MUTABLE lets the location service fill in
        // the event extras, and FLAG_UPDATE_CURRENT updates any matching existing one.
        pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static boolean isSupported(Context context) {
        // Requires PlayServicesLoader availability, then either the modern path's wrapper and
        // resolved add method or the legacy path's resolved client class and add method, plus fine
        // location permission.
        return  PlayServicesLoader.isAvailable(context) &&
                (PlayServicesLoader.useModernApi ?
                GoogleApiClientWrapper.isAvailable() && FusedLocationClient.addGeofencesMethod != null :
                PlayServicesLoader.useLegacyApi &&
                ModernLocationClient.clientClass != null && ModernLocationClient.addGeofencesMethod != null) &&
                ContextHolder.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public void addObserver(Observer listener) {
        this.listener = listener;
    }

    @Override
    public void addSession(Session region) {
        if (regions.contains(region)) {
            return;
        }
        // The region is stored before connecting so onConnected includes it; if monitoring is
        // already on, it is also sent directly below.
        regions.put(((LocationFix) region).id, region);
        if (null == geofenceClient) {
            // The client is created once and reused until the last region is removed; connect
            // finishes asynchronously through onConnected.
            geofenceClient = PlayServicesLoader.createClient(context, this, this);
            geofenceClient.connect();
        }

        if (null == receiver) {
            receiver = new PlatformRegionReceiver();
            context.registerReceiver(receiver, new IntentFilter(regionAction));
        }

        // Add Geofence if we are actively monitoring
        if (monitoring) {
            Vector<Geofence> vect = new Vector<Geofence>(1);
            vect.addElement(buildGeofence(region));
            // Each region added while monitoring goes out as its own one-element request.
            geofenceClient.addGeofences(vect, pendingIntent, this);
        }
    }

    public final Geofence buildGeofence(Session region) {
        Geofence.GeofenceBuilder builder = new Geofence.GeofenceBuilder();
        double latitude = region.latitude();
        double longitude = region.longitude();
        float radius = (float) ((LocationFix) region).rds;
        try {
            // Each builder step is a reflective call whose failure is ignored, so a failed step
            // leaves that property unset, and a failed build returns null.
            Geofence.GeofenceBuilder.setCircularRegionMethod.invoke(builder.instance, latitude, longitude, radius);
        } catch (Throwable e) {
        }
        // The request id is the instance prefix, a comma and the region id, for example
        // "0A1B2C3D,store7".
        String requestId = regionKeyPrefix + "," + ((LocationFix) region).id;
        try {
            Geofence.GeofenceBuilder.setRequestIdMethod.invoke(builder.instance, requestId);
        } catch (Throwable e) {
        }
        // never expires
        try {
            Geofence.GeofenceBuilder.setExpirationDurationMethod.invoke(builder.instance, -1L);
        } catch (Throwable e) {
        }
        // enter and exit transitions
        try {
            Geofence.GeofenceBuilder.setTransitionTypesMethod.invoke(builder.instance, 3);
        } catch (Throwable e) {
        }
        Geofence geofence = null;
        try {
            geofence = new Geofence(Geofence.GeofenceBuilder.buildMethod.invoke(builder.instance, (Object[]) null));
        } catch (Throwable e) {
        }
        return geofence;
    }

    @Override
    public ItemCollection<Session> getItems() {
        // return copy of set of regions
        SortableVector<Session> result = new SortableVector<Session>(regions.size());
        // Values are copied first because removeSession below removes entries from regions.
        for (Session region : regions.values()) {
            result.addElement(region);
        }

        // Each removal reaches the client while monitoring, and the last one tears down the
        // receiver and client.
        for (Session region : result) {
            removeSession(region);
        }

        return result;
    }

    @Override
    public void onResult(ItemCollection<Session> items) {
        Iterator<Session> i = items.iterator();
        while (i.hasNext()) {
            addSession(i.next());
        }
    }

    @Override
    public void setPosition(Position arg0) {
        // not supported
    }

    /**
     * Stops monitoring a region. When the last region goes, the receiver is unregistered and the
     * client is disconnected, and the next addSession creates both again.
     */
    @Override
    public void removeSession(Session region) {
        // if we're monitoring remove from geofence client
        if (monitoring) {
            // When not monitoring, only the map entry changes, so the next onConnected will not
            // submit this region.
            Vector<String> ids = new Vector<String>(1);
            ids.addElement(((LocationFix) region).id);
            geofenceClient.removeGeofences(ids, this);
        }

        regions.remove(((LocationFix) region).id);
        if (0 == regions.size()) {
            if (null != receiver) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }

            if (null != geofenceClient) {
                geofenceClient.disconnect();
                geofenceClient = null;
                // Cleared together with the client, so a later addSession waits for a new
                // onConnected before sending geofences.
                monitoring = false;
            }
        }
    }

    public void onPendingResult(int statusCode, PendingIntent geofenceRequestIntent) {
    }

    @Override
    public void onResult(ApiResult arg0) {
    }

    public void onFailure(int statusCode) {
        if (statusCode != 13) {
            switch (statusCode) {
                default:
                    break;
            }
        }
    }

    public void onRemoveResult(int statusCode) {
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Set before submitting, so any addSession after this point sends its geofence directly.
        monitoring = true;
        int size = regions.size();
        if (0 != size) {
            // All stored regions go out in one request; with none stored, nothing is sent.
            Vector<Geofence> vect = new Vector<Geofence>(size);
            for (Session region : regions.values()) {
                vect.addElement(buildGeofence(region));
            }

            geofenceClient.addGeofences(vect, pendingIntent, this);
        }
    }

    @Override
    public void onDisconnected() {
        // After a disconnect, addSession only stores regions until the next onConnected submits
        // them all.
        monitoring = false;
    }

    @Override
    public void onConnectedNoArgs() {
        // Also clears monitoring, with the same effect as onDisconnected.
        monitoring = false;
    }
}
