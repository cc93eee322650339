/*
 * Tracks location through the platform LocationManager using up to three listeners, for GPS,
 * network and passive, chosen by bits 2, 1 and 4 of the filter priority. GPS is preferred: once a
 * GPS fix is accepted, network updates stop. If GPS is then disabled or reports anything other
 * than available, a 10-second idle timer starts network updates again. Every fix goes through
 * dispatchLocation, which forwards a fix to a LocationManager2 listener only when isBetterLocation
 * ranks it above the last one forwarded. The GPS and network provider states are merged by
 * updateState into one state, and dispatchState reports that state only when it changes. Without
 * permission, start() posts a 15-second timer that calls start() again once permission is granted.
 */
package app.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import app.location.api.ItemFilter;
import app.location.api.Listener;
import app.location.api.Position;
import app.location.api.Tracker;
import app.sync.DistanceCalculator;
import app.sync.LocationManager2;
import app.sync.Log2;
import app.sync.ProxyStatus;
import app.device.StringUtils;

import java.util.Iterator;
import java.util.List;

public class LocationStatus implements Tracker
{
    private static final int NETWORK_IDLE_TIMEOUT = 10000; // 10 seconds

    /**
     * Reports network fixes and status changes through setNetworkState, so they feed the combined
     * state.
     */
    public class NetworkListener implements LocationListener
    {
        public boolean _active;

        public NetworkListener() { _active = false; }

        @Override
        public void onLocationChanged(Location loc)
        {
            try
            {
                // Only a fix that was actually forwarded marks the network provider as delivering
                // (3).
                if ((null != loc) && dispatchLocation(loc))
                {
                    setNetworkState(3);
                }
            }
            catch (Throwable t) { Log2.logThrowable(t, false); }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log2.log(3, "[ProviderNetwork::onProviderDisabled] - " + provider);
            setNetworkState(2);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log2.log(3, "[ProviderNetwork::onProviderEnabled] - " + provider);
            // Enabled (1) is ignored by setNetworkState while the provider is already delivering
            // (3).
            setNetworkState(1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (LocationProvider.OUT_OF_SERVICE == status)
            {
                Log2.log(3, "[ProviderNetwork::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                // Out of service and temporarily unavailable are both treated as unavailable (4).
                setNetworkState(4);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
            {
                Log2.log(3, "[ProviderNetwork::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
                setNetworkState(4);
            }
            else if (LocationProvider.AVAILABLE == status)
            {
                Log2.log(3, "[ProviderNetwork::onStatusChanged] - AVAILABLE, " + provider);
                setNetworkState(1);
            }
            else
            {
                // Unknown status codes are logged and do not change the state.
                Log2.log(3, "[ProviderNetwork::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }
    };

    /**
     * Fires NETWORK_IDLE_TIMEOUT ms after GPS went quiet. It leaves the GPS listener registered
     * and lets network updates resume alongside it.
     */
    public class GpsIdleTimer implements Runnable
    {
        @Override
        public void run()
        {
            Log2.log(1, "[GpsIdleTimer] Location timer fired");

            _locationTimer = null;
            // startNetworkUpdates does nothing while _gpsActive is true, so the flag must be
            // cleared first.
            _gpsActive = false;

            // Start network
            startNetworkUpdates();
        }
    }

    public class GpsListener implements LocationListener
    {
        public boolean _active;

        public GpsListener() { _active = false; }

        /**
         * Returns true if updates are registered, including when they were already registered. It
         * returns false when permission is missing or registration throws.
         */
        public boolean requestGpsUpdates(LocationManager manager, long minTime, float minDistance)
        {
            try
            {
                if (!_active)
                {
                    if (!hasLocationPermission(_context)) return false;

                    // The flag is set before the request so that the catch block can reset it if
                    // requestLocationUpdates throws.
                    _active = true;
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
                }
            }
            catch (Throwable t) { _active = false; Log2.logThrowable(t, false); }

            return _active;
        }

        @Override
        public void onLocationChanged(Location loc)
        {
            try
            {
                // An accepted GPS fix marks GPS as delivering, cancels any idle timer and stops
                // network updates. _gpsActive then keeps them from restarting until the timer
                // fires or GPS updates stop.
                if ((null != loc) && dispatchLocation(loc))
                {
                    setGpsState(3);
                    stopLocationTimer();
                    _gpsActive = true;
                    stopNetworkUpdates();
                }
            }
            catch (Throwable t) { Log2.logThrowable(t, false); }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log2.log(3, "[ProviderGps::onProviderDisabled] - " + provider);

            // Network fallback only starts if GPS updates were actually registered.
            if (_active) startLocationTimer();
            setGpsState(2);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log2.log(3, "[ProviderGps::onProviderEnabled] - " + provider);
            setGpsState(1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (LocationProvider.OUT_OF_SERVICE == status)
            {
                Log2.log(3, "[ProviderGps::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                setGpsState(4);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
            {
                Log2.log(3, "[ProviderGps::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
                setGpsState(4);
            }
            else if (LocationProvider.AVAILABLE == status)
            {
                Log2.log(3, "[ProviderGps::onStatusChanged] - AVAILABLE, " + provider);
                setGpsState(1);
            }
            else
            {
                Log2.log(3, "[ProviderGps::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
            // Any status other than AVAILABLE, including unknown codes, starts the idle timer when
            // GPS is registered.
            if (LocationProvider.AVAILABLE != status)
            {
                Log2.log(3, "[ProviderGps::onStatusChanged] Not AVAILABLE");
                if (_active) startLocationTimer();
            }
        }
    }

    /**
     * Runs every PERMISSION_TIMEOUT ms until permission is granted, then calls start() on the
     * tracker it was given.
     */
    public class PermissionTimer implements Runnable
    {
        public Tracker _tracker;

        public PermissionTimer(Tracker tracker) { _tracker = tracker; }
        @Override
        public void run()
        {
            Log2.log(1, "[PermissionTimer] Permission timer fired");
            // Cleared first so that startPermissionTimer will post again if permission is still
            // missing.
            _permissionTimer = null;
            if (!hasLocationPermission(_context))
            {
                startPermissionTimer(_tracker);
            }
            else
            {
                _tracker.start();
            }
        }
    }

    public class PassiveListener implements LocationListener
    {
        public boolean _active;

        public PassiveListener() { _active = false; }

        /**
         * The permission check comes before the _active check, so without permission this returns
         * false even for an already registered listener.
         */
        public boolean requestPassiveUpdates(LocationManager manager, int minTime, int minDistance)
        {
            try
            {
                if (!hasLocationPermission(_context)) return false;

                if (!_active)
                {
                    _active = true;
                    manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, this);
                }
            }
            catch (Throwable t) { _active = false; Log2.logThrowable(t, false); }

            return _active;
        }

        @Override
        public void onLocationChanged(Location loc)
        {
            if (null != loc)
            {
                // Passive fixes can reach the listener, but they never change the GPS or network
                // state.
                try { dispatchLocation(loc); }
                catch (Throwable t) { Log2.logThrowable(t, false); }
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log2.log(3, "[ProviderPassive::onProviderDisabled] - " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log2.log(3, "[ProviderPassive::onProviderEnabled] - " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (LocationProvider.OUT_OF_SERVICE == status)
            {
                Log2.log(3, "[ProviderPassive::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
            {
                Log2.log(3, "[ProviderPassive::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
            }
            else if (LocationProvider.AVAILABLE == status)
            {
                Log2.log(3, "[ProviderPassive::onStatusChanged] - AVAILABLE, " + provider);
            }
            else
            {
                Log2.log(3, "[ProviderPassive::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }
    }

    /**
     * Delay in milliseconds between permission checks.
     */
    private static final int PERMISSION_TIMEOUT = 15000; // 15 seconds

    public Context _context;
    public Listener _listener;

    /**
     * Null means the default set of providers: network and GPS, without passive.
     */
    public ItemFilter _filter;
    // States: 1 = enabled, 2 = disabled, 3 = delivering fixes, 4 = unavailable
    public int _state;
    /**
     * GPS and network states use the same codes as the combined state, and updateState merges the
     * two.
     */
    public int _networkState;
    public int _gpsState;
    /**
     * Non-null only between a successful start() and stop(); addFilter uses it to decide whether
     * to restart listeners.
     */
    public LocationManager _locationManager;
    public NetworkListener _networkListener;
    public GpsListener _gpsListener;
    /**
     * True from an accepted GPS fix until the idle timer fires or GPS updates stop; while true,
     * startNetworkUpdates does nothing.
     */
    public boolean _gpsActive;
    public PermissionTimer _permissionTimer;
    public GpsIdleTimer _locationTimer;
    public PassiveListener _passiveListener;
    /**
     * Created in the constructor, so the timers run on the Looper of the thread that built this
     * object.
     */
    public Handler _handler;
    /**
     * The last fix forwarded to the listener; addFilter resets it so that the first fix under a
     * new filter always passes.
     */
    public Location _lastLoc;

    /**
     * Set from the filter's priority bits in addFilter and checked by the matching start methods.
     */
    public boolean _networkEnabled;
    public boolean _gpsEnabled;
    public boolean _passiveEnabled;

    /**
     * Creates a new location manager instance. It does not request updates
     * from the device until {@link #start()} is called.
     */
    public LocationStatus(Context context)
    {
        _context = context;
        _state = 1;
        _networkState = 1;
        _gpsState = 1;
        _handler = new Handler();
        _lastLoc = null;
        _gpsActive = false;
        // With _locationManager still null, this only sets the default provider flags and starts
        // nothing.
        addFilter((ItemFilter)null);
    }

    /**
     * Returns the best last known fix among the enabled providers.
     *
     * @return The current location fix, or null if no determination can be made.
     */
    @Override
    public Position getPosition()
    {
        // check current state to see if we are location capable
        if (!hasLocationPermission(_context)) return null;

        Location loc = null;

        try
        {
            /* retrieve the location manager service */
            LocationManager mgr = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            /* iterate over all providers and find the best coordinate */
            List<String> providers = mgr.getProviders(true);
            Iterator<String> iter  = providers.iterator();

            while (iter.hasNext())
            {
                Location currentLoc = mgr.getLastKnownLocation((String)iter.next());
                if ((null != currentLoc) && isBetterLocation(currentLoc, loc))
                {
                    loc = currentLoc;
                }
            }
        }
        catch (Throwable ignore) {}

        return (null != loc) ? toFix(loc) : null;
    }

    /**
     * Sets the listener that receives location fixes and state changes.
     */
    @Override
    public void addListener(Listener listener)
    {
        // The listener must be a LocationManager2, because dispatchLocation and dispatchState cast
        // it to that type.
        _listener = listener;
    }

    ///////////////////////////////////////////////////////////////////////
    // Miscellaneous helper methods
    ///////////////////////////////////////////////////////////////////////

    public void setNetworkState(int state)
    {
        if (state != _networkState)
        {
            // A report of 1 does not overwrite 3. For example, AVAILABLE arriving while network is
            // delivering keeps 3, but a disabled (2) or unavailable (4) report does replace it.
            if (1 == state && 3 == _networkState)
            {
                return;
            }
            _networkState = state;
            updateState();
        }
    }

    public void setGpsState(int state)
    {
        if (state != _gpsState)
        {
            if (1 == state && 3 == _gpsState)
            {
                return;
            }
            _gpsState = state;
            updateState();
        }
    }

    public void startNetworkUpdates()
    {
        // Network only starts when no GPS fix is active, no network listener exists and the filter
        // enables network.
        if (!_gpsActive && (null == _networkListener) && _networkEnabled)
        {
            // Configure low level update criteria.
            _networkListener = new NetworkListener();
            if (hasLocationPermission(_context))
            {
                try
                {
                    if (!_networkListener._active)
                    {
                        _networkListener._active = true;
                        // A minimum time and distance of 0 ask for every update the provider
                        // produces.
                        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _networkListener);
                    }
                }
                catch (Throwable t) { _networkListener._active = false; Log2.logThrowable(t, false); }
            }
        }
    }

    public void stopNetworkUpdates()
    {
        if (null != _networkListener)
        {
            if (_networkListener._active)
            {
                try { _locationManager.removeUpdates(_networkListener); }
                catch (Throwable t) { Log2.logThrowable(t, false); }
                _networkListener._active = false;
                // The state is reset to 1 without calling updateState, so the combined state is
                // only recomputed on the next provider event.
                _networkState = 1;
            }
            _networkListener = null;
        }
    }

    public void startPassiveUpdates()
    {
        if ((null == _passiveListener) && _passiveEnabled)
        {
            // Configure low level update criteria.
            _passiveListener = new PassiveListener();
            // The result is not checked, and an inactive listener left here also blocks later
            // starts until stopPassiveUpdates.
            _passiveListener.requestPassiveUpdates(_locationManager, 0, 0);
        }
    }

    public void stopPassiveUpdates()
    {
        if (null != _passiveListener)
        {
            if (_passiveListener._active)
            {
                try { _locationManager.removeUpdates(_passiveListener); }
                catch (Throwable t) { Log2.logThrowable(t, false); }
                _passiveListener._active = false;
            }
            _passiveListener = null;
        }
    }

    public boolean dispatchLocation(Location loc)
    {
        if (null == _listener) return false;
        // Returning false here tells the GPS and network listeners not to mark their provider as
        // delivering.
        if (!isBetterLocation(loc, _lastLoc)) return false;
        // The Location object itself is stored, because later comparisons need its provider and
        // accuracy.
        _lastLoc = loc;

        Position fix = toFix(loc);
        LocationManager2 listener = (LocationManager2)_listener;
        listener.hasFix = true;
        boolean inBounds = listener.isValidLocation(fix);
        listener.processLocation(fix, inBounds);
        return true;
    }

    public void startLocationTimer()
    {
        if (null == _locationTimer)
        {
            Log2.log(1, "[LocationProvider] Starting location timer");
            _locationTimer = new GpsIdleTimer();
            // Only one idle timer can be pending, so repeated status reports do not push the
            // fallback back.
            if (!_handler.postDelayed(_locationTimer, NETWORK_IDLE_TIMEOUT))
            {
                _locationTimer = null;
            }
        }
    }

    public void stopLocationTimer()
    {
        if (null != _locationTimer)
        {
            Log2.log(1, "[LocationProvider] Stopping location timer");
            _handler.removeCallbacks(_locationTimer);
            _locationTimer = null;
        }
    }

    //---------------------------------------------------------------------------
    // Helper methods
    //---------------------------------------------------------------------------

    public static boolean hasLocationPermission(Context context)
    {
        // Either fine or coarse permission is enough.
        if (ContextHolder.hasPermission(context,  "android.permission.ACCESS_FINE_LOCATION")) return true;
        if (ContextHolder.hasPermission(context,  "android.permission.ACCESS_COARSE_LOCATION")) return true;

        return false;
    }

    public static Position toFix(Location loc)
    {
        // Convert from located location info to our coordinate structure
        return new DistanceCalculator(
            loc.getTime(),
            loc.getLatitude(),
            loc.getLongitude(),
            loc.hasSpeed() ? loc.getSpeed() : Float.NaN,
            loc.hasBearing() ? loc.getBearing() : Float.NaN,
            loc.hasAltitude() ? (float)loc.getAltitude() : Float.NaN,
            loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN,
            Float.NaN);
    }

    public boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        // With nothing to compare against, any fix wins; this is how the first fix after start or
        // addFilter always gets through.
        if (currentBestLocation == null) {
            return true;
        }

        // Check whether the new location is close enough in time to the older
        // one. These very simple heuristics help filter out duplicate locations.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // 120000 ms is two minutes: a fix more than that newer always wins, and one more than that
        // older always loses.
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the last location, use the
        // new location because moving stuff might have changed a lot
        if (isSignificantlyNewer) {
            return true;
        }

        // If the new location is more than two minutes older, it's most likely from a
        // cache and we won't be better off using it.
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        String locProvider  = location.getProvider();
        String compProvider = currentBestLocation.getProvider();
        // Providers match when both are null or both have the same name.
        boolean isFromSameProvider = (null == locProvider) ? (null == compProvider) : locProvider.equals(compProvider);

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A more accurate fix wins even if it is up to two minutes older.
            return true;
        }
        else if (isNewer && !isLessAccurate) {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            // Example: a fix from the same provider 30 s later with accuracy 150 m against 50 m
            // (delta 100) wins here, but with 300 m (delta 250, over 200) it is rejected.
            return true;
        }
        return false;
    }

    // Instance helpers
    //---------------------------------------------------------------------------
    public final void updateState()
    {
        // If both states match, that value is used. Otherwise delivering (3) wins, then enabled
        // (1), and anything else gives 4. For example, network 2 and GPS 4 give 4, while network 1
        // and GPS 2 give 1.
        if (_networkState == _gpsState)
        {
            dispatchState(_gpsState);
        }
        else if ((3 == _networkState) || (3 == _gpsState))
        {
            dispatchState(3);
        }
        else if (1 == _networkState || 1 == _gpsState)
        {
            dispatchState(1);
        }
        else
        {
            dispatchState(4);
        }
    }

    public final void dispatchState(int state)
    {
        // Fire to listener
        if (state != _state)
        {
            // _state is updated even with no listener, so a listener added later only hears about
            // the next change.
            _state = state;
            if (_listener != null)
            {
                LocationManager2 listener = (LocationManager2)_listener;
                listener.setState(_state);
            }
        }
    }

    //---------------------------------------------------------------------------
    // Tracker implementation
    //---------------------------------------------------------------------------

    @Override
    public void stop()
    {
        // Cancel permission timer if currently active
        if (null != _permissionTimer)
        {
            Log2.log(1, "[LocationProvider] Stopping permission timer");
            _handler.removeCallbacks(_permissionTimer);
            _permissionTimer = null;
        }

        // An exception in one stop call skips the calls after it, but the manager is still cleared
        // so that start() can run again.
        if (null != _locationManager)
        {
            try
            {
                stopNetworkUpdates();
                stopGpsUpdates();
                stopPassiveUpdates();
            }
            catch (Throwable t) { Log2.logThrowable(t, false); }
            _locationManager = null;
        }
    }

    @Override
    public void addFilter(ItemFilter filter)
    {
        _filter = filter;
        if (null != _filter)
        {
            // Bits 1, 2 and 4 enable network, GPS and passive. For example, priority 3 gives
            // network and GPS without passive, and 7 enables all three.
            int priority = ((ProxyStatus)_filter).priority;
            _networkEnabled = (0 != (priority & 1));
            _gpsEnabled     = (0 != (priority & 2));
            _passiveEnabled = (0 != (priority & 4));
        }
        else
        {
            _networkEnabled = true;
            _gpsEnabled = true;
            _passiveEnabled = false;
        }

        // Listeners are stopped first because each start method does nothing while its listener
        // exists; stopping lets new minTime and minDistance values take effect.
        stopGpsUpdates();
        stopNetworkUpdates();
        stopPassiveUpdates();
        _lastLoc = null;

        // Kick updates if we're currently running
        if (null != _locationManager)
        {
            startGpsUpdates();
            startNetworkUpdates();
            startPassiveUpdates();
        }
    }

    @Override
    public void start()
    {
        if (null == _locationManager)
        {
            if (!hasLocationPermission(_context))
            {
                // The permission timer calls start() again once permission is granted, and then
                // this method gets past this check.
                startPermissionTimer(this);
                return;
            }

            try
            {
                // Create location manager
                _locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);

                // Kick updates
                startGpsUpdates();
                // GPS is started first, but network still starts here because _gpsActive stays
                // false until a GPS fix is accepted.
                startNetworkUpdates();
                startPassiveUpdates();
            }
            catch (Throwable t)
            {
                Log2.logThrowable(t, false);
                // stop() releases any listeners registered before the failure and clears the
                // manager.
                stop();
            }
        }
    }

    @Override
    public String toString()
    {
        return ("com.briroto.android.hal.LocationProvider");
    }

    //---------------------------------------------------------------------------
    // Starters/Stoppers
    //---------------------------------------------------------------------------

    public void startGpsUpdates()
    {
        // No-op if we already have an existing listener
        if ((null == _gpsListener) && _gpsEnabled)
        {
            // Create and register a new listener
            long minTime        = ((null != _filter) ? ((ProxyStatus)_filter).count           : 0L);
            float minDistance   = ((null != _filter) ? (float)(((ProxyStatus)_filter).score) : 0.0f);
            _gpsListener = new GpsListener();
            _gpsListener.requestGpsUpdates(_locationManager, minTime, minDistance);
        }
    }

    public void stopGpsUpdates()
    {
        if (null != _gpsListener)
        {
            if (_gpsListener._active)
            {
                try
                {
                    _locationManager.removeUpdates(_gpsListener);
                    Log2.log(3, "[ProviderGps::stop] Updates removed");
                }
                catch (Throwable t) { Log2.logThrowable(t, false); }
                _gpsListener._active = false;
                _gpsState = 1;
            }
            // Stopping GPS also cancels the idle timer and clears _gpsActive, so network updates
            // are allowed to start again.
            stopLocationTimer();
            _gpsActive = false;
            _gpsListener = null;
        }
    }

    public void startPermissionTimer(Tracker tracker)
    {
        if (null == _permissionTimer)
        {
            Log2.log(1, "[LocationProvider] Starting permission timer");
            _permissionTimer = new PermissionTimer(tracker);
            // A false result from postDelayed clears the field so that a later call can post
            // again.
            if (!_handler.postDelayed(_permissionTimer, PERMISSION_TIMEOUT))
            {
                _permissionTimer = null;
            }
        }
    }

    //---------------------------------------------------------------------------
    // Operational Methods
    //---------------------------------------------------------------------------

    public static ItemFilter createRequest(int preset)
    {
        // Presets 0 to 3 all enable network and GPS (priority 3) with type 100, score 0 and count
        // 0. Preset 0 differs only in setting state to 1. Any other preset returns null, which
        // each addFilter treats as its own default.
        switch (preset)
        {
            case 0:
            {
                ProxyStatus tracker = new ProxyStatus();
                tracker.index = preset;
                tracker.state = 1;
                tracker.priority = 3;
                tracker.type = 100;
                tracker.score = 0.0;
                tracker.count = 0;
                return tracker;
            }

            case 1:
            {
                ProxyStatus tracker = new ProxyStatus();
                tracker.index = preset;
                tracker.state = 0;
                tracker.priority = 3;
                tracker.type = 100;
                tracker.score = 0.0;
                tracker.count = 0;
                return tracker;
            }

            case 2:
            {
                ProxyStatus tracker = new ProxyStatus();
                tracker.index = preset;
                tracker.state = 0;
                tracker.priority = 3;
                tracker.type = 100;
                tracker.score = 0.0;
                tracker.count = 0;
                return tracker;
            }

            case 3:
            {
                ProxyStatus tracker = new ProxyStatus();
                tracker.index = preset;
                tracker.state = 0;
                tracker.priority = 3;
                tracker.type = 100;
                tracker.score = 0.0;
                tracker.count = 0;
                return tracker;
            }
        }

        return null;
    }
}
