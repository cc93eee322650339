/*
 * Supplies location fixes from a fused client that is loaded through play-services wrappers,
 * behind the same Tracker interface as the platform provider. start() creates and connects the
 * client. onConnected then either requests updates with the current _request or, if location
 * permission is missing, posts a 15-second timer that keeps checking until it can request them.
 * Each fix that reaches onLocation becomes a DistanceCalculator, gets a derived speed when it has
 * none and is accurate enough, and is passed to the listener, which must be a LocationManager2.
 * updateStateFromSettings works out state 2 or 3 from permission and the system location setting,
 * and reports each change to that listener.
 */
package app.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import app.location.api.ItemFilter;
import app.location.api.Listener;
import app.location.api.Position;
import app.location.api.Tracker;
import app.playservices.api.ApiCallbacks;
import app.playservices.api.ApiResult;
import app.playservices.api.PlayServicesLoader;
import app.playservices.fused.FusedClient;
import app.playservices.fused.FusedListener;
import app.playservices.fused.FusedRequest;
import app.sync.DistanceCalculator;
import app.sync.LocationManager2;
import app.sync.Log2;
import app.sync.ProxyStatus;

/**
 * One instance is given to the client as both its connection callback and its fix callback, so
 * connect, disconnect and each fix all arrive here.
 */
public class LocationProviderFuse
    implements Tracker,
               ApiCallbacks.ConnectionCallbacks,
               ApiCallbacks.ResultCallback,
               FusedListener
{
    public Context _context;
    public Listener _listener;
    /**
     * Stays null until start() and is set back to null by stop(); start() only creates a client
     * when this is null.
     */
    public FusedClient _client;
    /**
     * Non-null only while a permission check is posted, which keeps startPermissionTimer from
     * posting a second one.
     */
    public FusePermissionTimer _permissionTimer;
    /**
     * Created the first time a timer is posted, so it is bound to the Looper of the thread that
     * first starts the permission timer.
     */
    public Handler _handler;
    /**
     * Replaced by each successful addFilter; the constructor fills it from preset 3.
     */
    public FusedRequest _request;
    // 2 = location off or no permission, 3 = available
    public int _state;
    /**
     * True from onConnected until onDisconnected, onConnectedNoArgs or stop(); getPosition and
     * addFilter only touch the client while it is true.
     */
    public boolean _running;
    /**
     * Previous speedless fix with usable accuracy, used as the start point when deriving speed.
     */
    public Position _lastFix;

    /**
     * Runs on _handler while permission is missing and re-posts itself every 15 seconds; once
     * permission is granted it requests updates on whatever client exists at that moment.
     */
    public class FusePermissionTimer implements Runnable
    {
        public Tracker _tracker;

        public FusePermissionTimer(Tracker tracker) { _tracker = tracker; }
        @Override
        public void run()
        {
            Log2.log(1, "[PermissionTimer] Permission timer fired");
            // Cleared before anything else, because startPermissionTimer only posts a new timer
            // when this field is null.
            _permissionTimer = null;
            if (!LocationStatus.hasLocationPermission(_context))
            {
                startPermissionTimer(_tracker);
            }
            else
            {
                // The client may have been dropped by stop() while the timer was waiting.
                if (_client != null)
                {
                    _client.requestLocationUpdates(_request, LocationProviderFuse.this);
                }
                updateStateFromSettings();
            }
        }
    }

    /**
     * Creates a new location manager instance. It does not request updates
     * from the device until {@link #start()} is called.
     */
    public LocationProviderFuse(Context context)
    {
        _context = context;
        // The value 1 is neither 2 nor 3, so the first updateStateFromSettings call always records
        // a state and reports it to the listener if one is set.
        _state = 1;
        _running = false;
        // At this point there is no client and _running is false, so this only builds _request and
        // does not start any updates.
        addFilter(LocationStatus.createRequest(3));
    }

    /**
     * Returns the last fix known to the fused client while connected.
     *
     * @return The current location fix, or null if no determination can be made.
     */
    @Override
    public Position getPosition()
    {
        Position fix = null;
        // Before connection, or after a disconnect, the result is null even if the client still
        // holds an old location.
        if (null != _client && _running)
        {
            // check current state to see if we are location capable
            if (!LocationStatus.hasLocationPermission(_context)) return null;

            Location loc = _client.getLastLocation();
            if (null != loc)
            {
                fix = LocationStatus.toFix(loc);
            }
        }
        return fix;
    }

    /**
     * Sets the listener that receives location fixes and state changes.
     */
    @Override
    public void addListener(Listener listener)
    {
        // Only one listener is kept, and a new one replaces the old one. It must be a
        // LocationManager2, because onLocation and updateStateFromSettings cast it to that type.
        _listener = listener;
    }

    ///////////////////////////////////////////////////////////////////////
    // Client callbacks
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onDisconnected()
    {
        updateStateFromSettings();
        if (null != _permissionTimer)
        {
            Log2.log(1, "[LocationProvider] Stopping permission timer");
            _handler.removeCallbacks(_permissionTimer);
            _permissionTimer = null;
        }
        _running = false;
    }

    @Override
    public void onLocation(Location loc)
    {
        // Without a listener the fix is dropped before _lastFix or the state is updated.
        if (null == _listener) return;

        Position fix = LocationStatus.toFix(loc);
        updateStateFromSettings();

        DistanceCalculator calculator = (DistanceCalculator)fix;
        // Speed is only derived for fixes without a speed whose accuracy is not above 50 m. An
        // accuracy of NaN also passes, because NaN > 50 is false.
        if (!calculator.hasSpeed() && !(calculator.accuracy > 50.0f))
        {
            // The first qualifying fix has nothing to measure from, so it is only stored.
            if (null == _lastFix)
            {
                _lastFix = calculator;
            }
            else
            {
                // Derive speed from the distance to the previous fix
                float[] results = new float[3];
                Location.distanceBetween(_lastFix.latitude(), _lastFix.longitude(), calculator.latitude(), calculator.longitude(), results);
                // Both timestamps come from Location.getTime() and are in milliseconds. For
                // example, 100 m over 20000 ms gives 100 / 20000 * 1000 = 5 m/s.
                long timeDelta = (calculator.timestamp - ((DistanceCalculator)_lastFix).timestamp);
                // A zero or negative gap, as with a duplicate or out-of-order fix, leaves the
                // speed unset, but the fix still becomes _lastFix.
                if (timeDelta > 0)
                {
                    calculator.setSpeed(results[0] / timeDelta * 1000.0f);
                }
                _lastFix = calculator;
            }
        }
        LocationManager2 listener = (LocationManager2)_listener;
        listener.hasFix = true;
        // The bounds check is made on the same fix object, including any speed set just above.
        boolean inBounds = listener.isValidLocation(fix);
        listener.processLocation(fix, inBounds);
    }

    @Override
    public void onConnectedNoArgs()
    {
        // This callback only clears _running and requests nothing.
        _running = false;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        _running = true;
        // The state is refreshed before the permission check so that the listener learns of a
        // state-2 condition even while waiting for permission.
        updateStateFromSettings();

        if (!LocationStatus.hasLocationPermission(_context))
        {
            startPermissionTimer(this);
        }
        else
        {
            _client.requestLocationUpdates(_request, LocationProviderFuse.this);
        }
    }

    @Override
    public void onResult(ApiResult result)
    {
        // Any API result only triggers a fresh read of the settings.
        updateStateFromSettings();
    }

    //---------------------------------------------------------------------------
    // Miscellaneous helper methods
    //---------------------------------------------------------------------------

    public final void updateStateFromSettings()
    {
        boolean hasPermission = LocationStatus.hasLocationPermission(_context);
        boolean gpsEnabled = false;
        int buildVersion = Build.VERSION.SDK_INT;
        try
        {
            // Any location mode other than off counts as enabled, including modes that do not use
            // GPS.
            int click = Settings.Secure.getInt(_context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            gpsEnabled = (click != Settings.Secure.LOCATION_MODE_OFF);
        }
        catch (Settings.SettingNotFoundException e)
        {
            // Used when LOCATION_MODE is not available: the allowed-providers setting must contain
            // the GPS provider name.
            String providers = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            gpsEnabled = providers.contains(LocationManager.GPS_PROVIDER);
        }

        // State 3 needs both permission and location turned on, and the listener is only told when
        // the value actually changes.
        if (hasPermission && gpsEnabled)
        {
            if (3 != _state)
            {
                _state = 3;
                if (null != _listener)
                {
                LocationManager2 listener = (LocationManager2) _listener;
                listener.setState(_state);
                }
            }
        }
        else if (2 != _state)
        {
            _state = 2;
            if (null != _listener)
            {
                LocationManager2 listener = (LocationManager2) _listener;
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
        // Disconnecting and dropping the client lets a later start() build a new one. A pending
        // permission timer is not cancelled here.
        if (null != _client)
        {
            _client.disconnect();
            _client = null;
            _running = false;
        }
    }

    @Override
    public void addFilter(ItemFilter filter)
    {
        FusedRequest request = null;

        if (null == filter)
        {
            // A null filter falls back to preset 3, the same one the constructor uses.
            filter = LocationStatus.createRequest(3);
        }

        try
        {
            FusedRequest created = new FusedRequest();
            // The static factory is called by reflection with a null receiver. If that fails,
            // request stays null and the method returns below without changing _request.
            created.instance = FusedRequest.createMethod.invoke(null, (Object[]) null);
            request = created;
        }
        catch (Throwable ignore) {}

        if (null == request) return;

        ProxyStatus status = (ProxyStatus)filter;
        // The preset's type value becomes the fused request priority.
        request.setPriority(status.type);

        long interval;
        // The filter count becomes the update interval; every preset from createRequest sets it to
        // 0.
        interval = status.getCount();

        try
        {
            // If setting the interval fails, the request is still used with whatever interval the
            // factory gave it.
            FusedRequest.setIntervalMethod.invoke(request.instance, interval);
        }
        catch (Throwable ignore) {}

        _request = request;

        // New settings only take effect on a live connection; otherwise onConnected or the
        // permission timer will use _request later.
        if (LocationStatus.hasLocationPermission(_context) && _running)
        {
            _client.requestLocationUpdates(_request, LocationProviderFuse.this);
        }
    }

    @Override
    public void start()
    {
        if (null == _client)
        {
            // Create and connect our API client
            _client = PlayServicesLoader.createClient(_context, LocationProviderFuse.this, LocationProviderFuse.this);
            _client.connect();
        }
    }

    @Override
    public String toString()
    {
        return ("com.briroto.android.hal.LocationProviderFuse");
    }

    //---------------------------------------------------------------------------
    // Starters/Stoppers
    //---------------------------------------------------------------------------

    public void startPermissionTimer(Tracker tracker)
    {
        if (null == _permissionTimer)
        {
            Log2.log(1, "[LocationProvider] Starting permission timer");
            _permissionTimer = new FusePermissionTimer(tracker);
            if (null == _handler)
            {
                _handler = new Handler();
            }

            // postDelayed returns false when the Looper is exiting. Clearing the field then lets a
            // later call try again.
            if (!_handler.postDelayed(_permissionTimer, 15000L))
            {
                _permissionTimer = null;
            }
        }
    }
}
