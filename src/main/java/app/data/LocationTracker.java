/*
 * Keeps a single tracker that switches GPS tracking and run logging on and off as bit flags, feeds
 * fixes and compass headings to an attached map view, and records on-map fixes into a track log.
 * setModeFlags is the hub: turning the first mode on starts the location service and orientation
 * sensor, and turning the last one off stops them. A change of the logging bit persists state,
 * starts the suspension timers and broadcasts the change. If a timer fires or the battery drops
 * below the chosen threshold, the active modes move into suspendedModes and are switched off until
 * the user resumes through a dialog or notification that sends a broadcast. Timer callbacks run on
 * Timer threads and post their UI work to a main-thread Handler.
 */
package app.data;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.welriria.activity.MessageDialogController;
import com.welriria.app.LocationService;
import com.welriria.app.TappedApp;

import app.drawable.DrawableResources;
import app.drawable.StringIds;
import app.map.GeoPoint;
import app.map.PackedLocation;
import app.map.PanState;
import app.plist.ObjectArray;
import common.app.tracking.MapTrackingView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker implements SensorEventListener, LocationListener {
    /**
     * Modes are bit flags combined in trackMode: bit 1 is a timed mode that setModeFlags switches
     * off 30 s after it was last requested, and bits 2 and 4 are named below. MODE_OFF_MAP is not
     * a mode but an instruction bit that setModeFlags strips before clearing the other bits.
     */
    public static final int MODE_NULL = 0;
    public static final int MODE_LOGGING = 4;
    public static final int MODE_OFF_MAP = 0x10; // flag: turn off the given modes
    // Background location updates controller. Processes device heading via sensor, and position change via location changes

    public static final int MODE_TRACKING = 2; // tracking

    /**
     * Suspension intervals in seconds, indexed by the pref_suspend preference; the final 0
     * disables both suspension timers. In a debuggable build the constructor divides each entry by
     * ten in place, so 300 becomes 30.
     */
    public static final int[] SUSPEND_INTERVALS = {300, 600, 900, 1200, 0};
    /**
     * Minimum battery fraction, indexed by the pref_stoplogs preference; with 0.2 logging is
     * suspended below 20 %, and the 0 entry never triggers because no level is below zero.
     */
    public static final float[] BATTERY_THRESHOLDS = {0, 0.1f, 0.2f, 0.3f, 0.40f};
    public static LocationTracker instance = null;
    public LocationManager locationManager;
    public SensorManager sensorManager;

    public LocationListener externalListener;
    public float batteryThreshold = 0.0f;
    public boolean sensorRegistered;
    /**
     * Last fix accepted by onLocationChanged; cleared whenever tracking starts from no active
     * mode, so updateMapPosition draws nothing until a fresh fix arrives.
     */
    public Location lastLocation;
    public static final String ACTION_LOGGING_CHANGED = TappedApp.packageName + ".loggingChanged";

    /**
     * Last fix that landed on the map, used to spot repeated coordinates in the log and to project
     * the position onto a different map in updateMapPosition.
     */
    public GeoPoint previousPosition;

    public MapTrackingView trackView;

    /**
     * Written on a Timer thread in onTimerTick and read by the posted runnables on the main
     * thread.
     */
    public String suspendTitle;
    public String suspendMessage;
    public static final String ACTION_RESTORE_GPS = TappedApp.packageName + ".restoreGPS";
    public static final String ACTION_STOP_LOGGING = TappedApp.packageName + ".stopLogging";

    public int trackMode = MODE_NULL;
    public int suspendedModes = MODE_NULL; // modes suspended due to low battery, inactivity or leaving the map area
    /**
     * Map index from the last fix's PanState steps; compared with trackView.mapIndex() to decide
     * whether the point needs re-projecting.
     */
    public int currentMapIndex;
    /**
     * Remembers the requested mode when a permission request has to be made first, so the request
     * can be repeated afterwards.
     */
    public int pendingMode;
    public ObjectArray trackLog; // logged PackedLocation points
    /**
     * Start time of the current log; it names the save file and decides in saveAndResetTrack
     * whether the log belongs to today.
     */
    public Date trackStart;

    /**
     * Fires while fixes keep landing off the map; created only in restartTimers.
     */
    public Timer suspendTimer;
    /**
     * Fires when no fix arrives for a whole interval, because every fix recreates it and resets
     * stillMinutes.
     */
    public Timer stillTimer;
    public long stillMinutes;
    /**
     * One receiver serves the system battery broadcast and the local Resume and Stop actions from
     * the suspension dialog.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                onBatteryChanged(LocationTracker.this, intent);
            else if (ACTION_STOP_LOGGING.equals(intent.getAction())) {
                // Clearing suspendedModes first makes setModeFlags persist runLogEnabled as false,
                // so the stopped log is not resumed on the next start.
                suspendedModes = MODE_NULL;
                setModeFlags(MODE_OFF_MAP | MODE_LOGGING);
            } else if (ACTION_RESTORE_GPS.equals(intent.getAction()))
                restoreSuspended();
        }
    };
    /** Return true if GPS is enabled. Can be called at any time. */
    public static boolean isGpsEnabled() {
        // Reads the provider state directly, so it works before any tracker instance exists.
        LocationManager locMgr = (LocationManager) TappedApp.appContext.getSystemService(Context.LOCATION_SERVICE);
        return (locMgr != null) && locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Lazily creates the single tracker; the constructor registers receivers, so a second instance
     * would receive every broadcast twice.
     */
    public static LocationTracker getInstance() {
        if (instance == null)
            instance = new LocationTracker();
        return instance;
    }

    /**
     * Called from both timers with their own interval; a zero interval or inactive logging makes
     * the tick a no-op.
     */
    public static void onTimerTick(final LocationTracker tracker, final Timer timer, final int intervalMillis) {
        // show suspension message on ui thread if app is active, or notification if not
        if ((tracker.trackMode & MODE_LOGGING) <= 0 || intervalMillis <= 0)
            return;

        final DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        // Display message or notification
        TappedApp.sendNoteBroadcast(MessageDialogController.dismissAction, -1);

        // update minutes without movement
        final boolean still;
        final long minutes;
        // Locking the tracker matches the synchronized restartTimers, which resets stillMinutes on
        // every fix.
        synchronized (tracker) {
            still = timer == tracker.stillTimer;
            // Adds the interval in minutes; with the 300 s interval the first tick adds 5, so the
            // message reads "You had not moved in 5 min".
            if (still)
                tracker.stillMinutes += intervalMillis / 60000d;
            minutes = tracker.stillMinutes;
        }

        // An active activity gets a Resume/Stop dialog; otherwise a notification is shown, since
        // no dialog can appear.
        if (TappedApp.getCurrentActivity() != null) {
            // show alert if app is active
            tracker.suspendTitle = String.format("Tracking was suspended at %s.", formatter.format(new Date()));
            if (still)
                tracker.suspendMessage = String.format("You had not moved in %d min", minutes);
            else
                tracker.suspendMessage = TappedApp.appContext.getString(TappedApp.resort.summer ? StringIds.summerOutsideMapArea : StringIds.outsideMapArea);

            // UI calls must run on the main thread, while this method runs on a Timer thread.
            tracker.handler.post(tracker.showResumeNotice);
        } else {
            if (still)
                tracker.suspendTitle = String.format("You had not moved in %d min", minutes);
            else
                tracker.suspendTitle = TappedApp.appContext.getString(TappedApp.resort.summer ? StringIds.summerOutsideMapArea : StringIds.outsideMapArea);

            tracker.suspendMessage = "Tracking is suspended. Tap to resume.";
            tracker.handler.post(tracker.showSuspendedNotice);
        }
    }

    public long ignoreFixesUntil;
    /**
     * Both notices first suspend logging and tracking (resumeSuspended moves them into
     * suspendedModes and turns them off), so the dialog's Resume can restore exactly those modes.
     */
    public Runnable showResumeNotice = new Runnable() {
        @Override
        public void run() {
            resumeSuspended(MODE_LOGGING | MODE_TRACKING);
            // The button actions reach stateReceiver: Resume calls restoreSuspended and Stop ends
            // logging for good.
            TappedApp.showMessageDialog(suspendTitle, suspendMessage, "Resume", "Stop", ACTION_RESTORE_GPS, ACTION_STOP_LOGGING);
        }
    };
    public Runnable showSuspendedNotice = new Runnable() {
        @Override
        public void run() {
            resumeSuspended(MODE_LOGGING | MODE_TRACKING);
            TappedApp.showNotification(1, "Tracking Suspended", suspendTitle, suspendMessage, null);
        }
    };
    /**
     * Posted by setModeFlags each time mode 1 is requested; removing earlier posts first means the
     * 30 s count restarts on every request.
     */
    public Runnable timedModeExpiry = new Runnable() {
        @Override
        public void run() {
            // turns off mode 1 after a timeout
            setModeFlags(MODE_OFF_MAP | 1);
        }
    };
    /**
     * Map coordinates of the last fix; an x or y of zero means the fix was off the map, which
     * restartTimers uses to start the off-map timer.
     */
    public PointF lastPoint;

    public Display display;
    /**
     * Bound to the main looper so Timer callbacks can hand UI work to the main thread.
     */
    public Handler handler;

    public LocationTracker() {
        // Register location manager. Register sensor manager on demand
        locationManager = (LocationManager) TappedApp.appContext.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) TappedApp.appContext.getSystemService(Context.SENSOR_SERVICE);
        previousPosition = new GeoPoint();

        // Register receivers for battery changes and notification actions
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_STOP_LOGGING);
        // The system registration delivers battery changes; the local registration below delivers
        // the dialog's Stop and Restore actions.
        TappedApp.appContext.registerReceiver(stateReceiver, filter);

        IntentFilter userFilter = new IntentFilter(ACTION_STOP_LOGGING);
        userFilter.addAction(ACTION_RESTORE_GPS);
        TappedApp.localBroadcastManager.registerReceiver(stateReceiver, userFilter);
        display = ((WindowManager) TappedApp.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        handler = new Handler(Looper.getMainLooper());

        // The stored index selects the battery threshold; an index of 2 gives 0.2.
        int i = Prefs.getIntValue("pref_stoplogs");

        batteryThreshold = BATTERY_THRESHOLDS[i];

        // Display if battery starts below threshold.
        notifyIfBatteryLow(null);

        if (TappedApp.isDebuggable) {
            for (int j = 0; j < SUSPEND_INTERVALS.length; j++)
                SUSPEND_INTERVALS[j] /= 10;
        }
    }

    /**
     * Turns modes on, or off when MODE_OFF_MAP is set, and then runs the shared follow-up for a
     * logging change. Example: with trackMode 0, setModeFlags(4) starts the service and sensor,
     * creates a log and shows the tracking notice; setModeFlags(0x14) then saves the log, clears
     * bit 4 and, with no mode left, stops the service and cancels the timers.
     */
    public void setModeFlags(int mode) {
        if (mode <= MODE_NULL)
            return;
        final int prevMode = trackMode;

        if ((mode & MODE_OFF_MAP) != 0) {
            // turn off modes - mask bit
            mode &= ~MODE_OFF_MAP;

            if ((mode & MODE_LOGGING) != 0) {
                // The log is saved before the bit is cleared, and runLogEnabled stays true only
                // when logging is being suspended rather than stopped.
                saveTrackLog();
                // save logging state before stopping log
                Prefs.setFlag("runLogEnabled", (suspendedModes & MODE_LOGGING) != 0);
            }
            trackMode &= ~mode;

            // Shared resources are released only after the last mode goes off, so switching one
            // mode off leaves the others running.
            if (trackMode == MODE_NULL) {
                TappedApp.appContext.stopService(new Intent(TappedApp.appContext, LocationService.class));
				
                if (sensorRegistered)
                    sensorManager.unregisterListener(this);
                // turn off timers
                restartTimers(0);
            }
        } else {
            // A failed GPS check turns off every mode that is on, not only the requested one.
            if (!ensureGpsReady(mode)) {
                if (trackMode != MODE_NULL)
                    setModeFlags(MODE_OFF_MAP | trackMode);
                return;
            }
            if (trackMode == MODE_NULL) {
                // Fixes stamped within 250 ms of starting are ignored by onLocationChanged.
                ignoreFixesUntil = new Date().getTime() + 250;
                lastLocation = null;
                TappedApp.appContext.startService(new Intent(TappedApp.appContext, LocationService.class));
                sensorRegistered = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
            }
            trackMode |= mode;

            if ((mode & 1) != 0) {
                handler.removeCallbacks(timedModeExpiry);
                handler.postDelayed(timedModeExpiry, 30000);
            }
            // An existing log is kept, so stopping and restarting logging continues the same track
            // until saveAndResetTrack clears it.
            if ((mode & MODE_LOGGING) != 0 && trackLog == null) {
                // start a new track log
                trackLog = new ObjectArray(50);
                trackStart = new Date();
            }

            updateMapPosition();
            notifyIfBatteryLow(null);
        }

        // do processing after performing actions
        if (((prevMode ^ trackMode) & MODE_LOGGING) != 0) {
            if ((trackMode & MODE_LOGGING) != 0) {
                TappedApp.showMessageDialog("Tracking is Active",
                        TappedApp.appName + " will log your position continuously. Be sure to turn off tracking when you are finished. See \"Important Tips on Tracking.\"",
                        "OK", null, null, null);
                Prefs.setFlag("runLogEnabled", true);
                // Starts the suspension timers with the chosen interval; each later fix restarts
                // them.
                restartTimers(SUSPEND_INTERVALS[Prefs.getIntValue("pref_suspend")]);
            }
            TappedApp.sendNoteBroadcast(ACTION_LOGGING_CHANGED, -1);
            TappedApp.trackScreen("Tracks", "Logging", (trackMode & MODE_LOGGING) != 0 ? "On" : "Off");
        }
        if (trackView != null) {
            trackView.runModeChanged(trackMode, prevMode);
        }
    }

    public Location getPassiveLocation() {
        // Returns null when there is no main activity or the permission check fails; the last
        // known passive fix may itself be null.
        if (TappedApp.mainActivity != null && TappedApp.mainActivity.checkPermission(124)) {
            Location gps = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (TappedApp.isDebuggable)
                applyResortOffset(gps);
            return gps;
        } else
            return null;
    }

    /**
     * Despite its name, this suspends: it keeps only the requested logging and tracking bits that
     * are currently on, records them in suspendedModes and switches them off. With trackMode 6 and
     * mode 6, suspendedModes gains 6 and setModeFlags(0x16) runs.
     */
    public void resumeSuspended(int mode) {
        mode &= (trackMode & (MODE_LOGGING | MODE_TRACKING));
        if (mode != MODE_NULL) {
            suspendedModes |= mode;
            setModeFlags((MODE_OFF_MAP | mode));
        }
    }

    public void restoreSuspended() {
        // Restoring is refused while the battery is low or a message dialog is showing, so the
        // modes stay suspended for a later attempt.
        if (suspendedModes > MODE_NULL && !(isBatteryLow(null) || MessageDialogController.dialogVisible)) {
            setModeFlags(suspendedModes);
            // suspendedModes is cleared only if a mode came back on; a failed GPS check leaves it
            // set for another try.
            if (trackMode > MODE_NULL)
                suspendedModes = MODE_NULL;
        }
    }

    public static void onBatteryChanged(LocationTracker tracker, Intent batteryStatus) {
        tracker.notifyIfBatteryLow(batteryStatus);
    }

    public final void updateMapPosition() {
        // The mask 3 limits drawing to the timed mode and tracking; logging alone does not move
        // the map marker.
        if (trackView != null && lastLocation != null && (trackMode & 3) > 0) {
            // When the view shows another map than the one the fix was located on, the last on-map
            // position is projected onto the shown map; a zero x or y from that projection falls
            // back to the point on its own map.
            if (currentMapIndex != trackView.mapIndex()) {
                PointF point = TappedApp.resort.toMapPoint(this.previousPosition, trackView.mapIndex());
                if (point.x == 0 || point.y == 0)
                    trackView.newPoint(this.lastPoint, currentMapIndex, lastLocation);
                else
                    trackView.newPoint(point, trackView.mapIndex(), this.lastLocation);
            } else
                trackView.newPoint(this.lastPoint, currentMapIndex, lastLocation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        if (TappedApp.isDebuggable)
            applyResortOffset(location);

        // Both values are milliseconds since the epoch, so fixes from before the 250 ms start
        // window are dropped.
        if (location.getTime() > this.ignoreFixesUntil) {
            GeoPoint currentPosition = new GeoPoint(location);
            PanState state = TappedApp.resort.locateOnMap(currentPosition);

            lastLocation = location;
            // The PanState's steps value serves as the map index and its origin as the map point.
            currentMapIndex = state.steps;
            this.lastPoint = state.origin;

            // Add point if logging is enabled and point is on the map
            if ((this.lastPoint.x > 0) && (this.lastPoint.y > 0)) {
                // A negative accuracy skips logging the fix, and a null log (no logging session)
                // skips it as well.
                if ((this.trackMode & MODE_LOGGING) > 0 && location.getAccuracy() >= 0 && trackLog != null) {
                    // delete last location if repeated
                    if (location.getLongitude() == previousPosition.longitude && location.getLatitude() == previousPosition.latitude && trackLog.size() > 0)
                        trackLog.items.remove(trackLog.size() - 1);
                    trackLog.items.add(new PackedLocation(location));
                    // save periodically, every 25 points
                    if ((trackLog.size() % 25) == 0)
                        TrackLogManager.instance.addLog(trackLog, trackStart);
                }

                this.previousPosition = currentPosition;
            }

            updateMapPosition();
        }

        // restart suspension interval timer
        restartTimers(SUSPEND_INTERVALS[Prefs.getIntValue("pref_suspend")]);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only losing GPS matters; 0x0F covers every mode bit, and MODE_OFF_MAP makes setModeFlags
        // clear them all.
        if (provider.equals(LocationManager.GPS_PROVIDER))
            setModeFlags(MODE_OFF_MAP | 0x0F); // turn off all modes
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Headings are only needed while a view is attached; the sensor stays registered while any
        // mode is on.
        if (trackView != null) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float degree = event.values[0];
				
                //fix for screen rotation (flip 90 degrees)
                switch (display.getRotation())
                {
                    case Surface.ROTATION_0:	
                        //do nothing
                        break;
                    case Surface.ROTATION_90:
                        degree += 90;
                        break;
                    case Surface.ROTATION_180:
                        degree += 180;
                        break;
                    case Surface.ROTATION_270:
                        degree -= 90;
                        break;
                }

                trackView.newHeading(degree);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Checks GPS hardware, fine-location permission and the provider state in that order, showing
     * the matching UI for the first failure and returning false, so callers never start tracking
     * until a later call passes all three.
     */
    public final boolean ensureGpsReady(int requestMode) {
        if (!TappedApp.hasGps) {
            AppUtils.showAlert(TappedApp.mainActivity, 0, "Location not Available", "This device does not support GPS");
            return false;
        }
        if (ContextCompat.checkSelfPermission(TappedApp.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingMode = requestMode;
            // The permission request proceeds asynchronously; false is returned unless
            // checkPermission reports the permission as already available.
            if (!TappedApp.mainActivity.checkPermission(123))
                return false;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(TappedApp.mainActivity);
            alert.setIcon(DrawableResources.ic_dialog_alert);
            alert.setTitle("GPS services are not enabled");
            alert.setMessage("GPS must be enabled before you can locate yourself or track your runs.");
            alert.setIcon(DrawableResources.ic_launcher);
            alert.setCancelable(false);
            alert.setPositiveButton("Go to GPS Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            TappedApp.mainActivity.startActivity(gpsIntent);
                        }
                    });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                        }
                    });
            alert.create().show();
            // Returns false even though the user may go on to enable GPS, so the caller must
            // request the mode again afterwards.
            return false;
        }
        return true;
    }

    public final void saveTrackLog() {
        if (trackLog != null && trackLog.size() > 0) {
            // Writes the log to a file named for its start time and then registers it with the
            // manager.
            TrackLogManager.instance.saveLog(trackLog, TrackLogManager.fileNameFor(trackStart));
            TrackLogManager.instance.addLog(trackLog, trackStart);
        }
    }

    /**
     * Synchronized with the stillMinutes update in onTimerTick. Passing 0 cancels both timers; a
     * positive interval always recreates the still timer and resets its count, while the off-map
     * timer is created only when the last point is off the map and is kept, not recreated, while
     * that stays true.
     */
    public final synchronized void restartTimers(final int intervalSeconds) {
        final int intervalMillis = intervalSeconds * 1000;

        // Example: with a 300 s interval and lastPoint (0, 120), an off-map timer is scheduled to
        // tick every 300 000 ms; once a fix lands on the map it is cancelled.
        if (intervalSeconds > 0 && lastPoint != null && (lastPoint.x == 0 || lastPoint.y == 0)) {
            // setup off-map timer
            if (suspendTimer == null) {
                suspendTimer = new Timer();
                suspendTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        onTimerTick(LocationTracker.this, suspendTimer, intervalMillis);
                    }
                }, intervalMillis, intervalMillis);
            }
        } else if (suspendTimer != null) {
            suspendTimer.cancel();
            suspendTimer = null;
        }

        // setup still timer
        if (stillTimer != null) {
            stillTimer.cancel();
            stillTimer = null;
        }
        stillMinutes = 0;
        if (intervalSeconds > 0) {
            stillTimer = new Timer();
            stillTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick(LocationTracker.this, stillTimer, intervalMillis);
                }
            }, intervalMillis, intervalMillis);
        }
    }

    /**
     * The fix goes straight to target; -1 is stored as pendingMode if a permission request is
     * needed.
     */
    public void requestSingleFix(LocationListener target) {
        externalListener = target;

        if (ensureGpsReady(-1)) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, target, null);
            TappedApp.toggleSpinner("Finding Location…");
        }
    }

    /**
     * Resumes a log that was flagged as suspended when the tracker last ran, saving the old log
     * first and starting a new one if it is from an earlier day.
     */
    public void resumeLoggingIfEnabled() {
        if (Prefs.getFlag("runLogEnabled")) {
            saveAndResetTrack();
            setModeFlags(MODE_LOGGING);
        }
    }

    /**
     * Also resets trackStart to now, so the next save uses a new file name.
     */
    public void setTrackLog(ObjectArray trackLog) {
        this.trackLog = trackLog;
        this.trackStart = new Date();
    }


    public final void notifyIfBatteryLow(Intent batteryStatus) {
        // Acts only while logging is on; otherwise a low battery is ignored here and rechecked
        // when logging starts.
        if (isBatteryLow(batteryStatus) && (trackMode & MODE_LOGGING) > 0) {
            final DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

            // The MODE_OFF_MAP bit is masked away inside resumeSuspended, so this suspends
            // whichever of logging and tracking are on.
            resumeSuspended(MODE_OFF_MAP | MODE_LOGGING | MODE_TRACKING);
            if (TappedApp.currentActivity != null) {
                this.suspendTitle = String.format("Tracking was suspended at %s.", formatter.format(new Date()));
                // The threshold fraction is shown as a percentage: 0.2 prints as "20%".
                String message = String.format("Battery level is below %.0f%%. To set the minimum battery level for tracking go to Settings.", batteryThreshold * 100);
                TappedApp.showMessageDialog(this.suspendTitle, message, "OK", null, null, null);
            } else {
                this.suspendTitle = "Tracking is suspended. Tap to resume.";
                String message = String.format("Battery level is below %.0f%%.", batteryThreshold * 100);
                TappedApp.showNotification(1, "Tracking Suspended", this.suspendTitle, message, null);
            }
        }
    }

    public void saveAndResetTrack() {
        saveTrackLog();
        // The current log is kept while trackStart is today.
        if (!AppUtils.isSameDay(null, trackStart)) {
            setTrackLog(null);
            TappedApp.sendNoteBroadcast(TrackLogManager.logsUpdatedAction, -1);
        }
    }

    /**
     * With a null argument the sticky battery broadcast is read by registering a null receiver. A
     * plugged-in device is never low; otherwise level over scale is compared, so 15 of 100 gives
     * 0.15, which is low against a 0.2 threshold.
     */
    public final boolean isBatteryLow(Intent batteryStatus) {
        if (batteryStatus == null) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryStatus = TappedApp.appContext.registerReceiver(null, ifilter);
        }
        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (plugged == 0) {
                float level = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                return (level < batteryThreshold);
            }
        }
        return false;
    }

    /**
     * Debug only: shifts a fix by the selected resort's reference coordinates minus the fixed
     * default ones, so a fix exactly at the default lands on the resort reference. With no
     * matching resort the shift is minus the default itself.
     */
    public final void applyResortOffset(Location location) {
        // Debug mode: apply default map offset
        double calX = 0, calY = 0;
        double defaultLat = 43.15804;
        double defaultLon = -77.597183;

        // Checked after the locals are set, so a null from getPassiveLocation returns without
        // change.
        if (location == null)
            return;

        if (TappedApp.resortType == Resort.JH) {
            calX = -110.838676;
            calY = 43.595911;
        }
        else if (TappedApp.resortType == Resort.NO_RESORT) {
            calX = -72.921287;
            calY = 43.095924;
        }
        else if (TappedApp.resortType == Resort.NO_RESORT) {
            calX = -72.743237;
            calY = 43.406784;
        }
        else if (TappedApp.resortType == Resort.NO_RESORT) {
            calX = -114.406551;
            calY = 43.655761;
        }
        else if (TappedApp.resortType == Resort.STEVENSPASS) {
            calX = -121.1012;
            calY = 47.734605;
        }
        else if (TappedApp.resortType == Resort.SMUGGS) {
            calX = -72.767199;
            calY = 44.566006;
        }
        else if (TappedApp.resortType == Resort.NO_RESORT) {
            calX = -70.863577;
            calY = 44.462053;
        }
        else if (TappedApp.resortType == Resort.PERISHER) {
            calX = 148.395434;
            calY = -36.37731;
        }
        else if (TappedApp.resortType == Resort.CRYSTAL) {
            calX = -121.500399;
            calY = 46.935586;
        }
        else if (TappedApp.resortType == Resort.MAMMOTH) {
            calX = -119.019893;
            calY = 37.647642;
        }
        else if (TappedApp.resortType == Resort.HOTHAM) {
            calX = 147.149538;
            calY = -36.985738;
        }
        else if (TappedApp.resortType == Resort.BULLER) {
            calX = 146.431708;
            calY = -37.149768;
        }
        else if (TappedApp.resortType == Resort.SUGARBUSH) {
            calX = -72.912694;
            calY = 44.132528;
        }
        else if (TappedApp.resortType == Resort.RUSSELLLANDS) {
            calX = -85.8709;
            calY = 32.949;
        }
        else if (TappedApp.resortType == Resort.STOWE) {
            calX = -85.908521;
            calY = 32.732095;
        }

        // shift from the debug default coordinates
        calX = location.getLongitude() + calX - defaultLon;
        calY = location.getLatitude() + calY - defaultLat;

        location.setLongitude(calX);
        location.setLatitude(calY);
    }

}
