package app.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.welriria.activity.IconViewController;
import com.welriria.activity.MessageDialogController;
import com.welriria.app.TappedApp;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that suspend logging: a low battery, and standing still for the pref_suspend time. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    Application app;
    LocationTracker tracker;

    @Before
    public void loggingOnTheMountain() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TappedApp.hasGps = true;                     // Robolectric's package manager lists no GPS feature
        LocationTracker.instance = null;             // a new process has no tracker and no dialog up
        MessageDialogController.dialogVisible = false;  // (statics outlive the test's app)
        battery(80, false);
        Robolectric.buildActivity(IconViewController.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));  // the app counts as in front 2 s on
        tracker = LocationTracker.getInstance();
        tracker.setModeFlags(LocationTracker.MODE_LOGGING);  // the Tracking switch
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.1352);
        fix.setLongitude(-72.9013);
        fix.setAltitude(1000);
        fix.setTime(System.currentTimeMillis() + 1000);
        tracker.onLocationChanged(fix);
        shadowOf(app).clearNextStartedActivities();
    }

    void battery(int percent, boolean plugged) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        status.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        status.putExtra(BatteryManager.EXTRA_SCALE, 100);
        status.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app.sendStickyBroadcast(status);
        shadowOf(getMainLooper()).idle();
    }

    boolean logging() {
        return (tracker.trackMode & LocationTracker.MODE_LOGGING) != 0;
    }

    @Test
    public void aLowBatterySuspendsLoggingUnlessChargingAndItResumesOnceCharged() {
        battery(5, true);
        assertTrue(logging());

        battery(5, false);  // pref_stoplogs 1: stop below 10 %
        assertFalse(logging());
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals("Battery level is below 10%. To set the minimum battery level for tracking go to Settings.",
                notice.getStringExtra("message"));
        assertTrue(Prefs.getFlag("runLogEnabled"));  // suspended, not stopped

        TappedApp.sendNoteBroadcast(LocationTracker.ACTION_RESTORE_GPS, -1);
        assertFalse(logging());
        battery(60, false);
        TappedApp.sendNoteBroadcast(LocationTracker.ACTION_RESTORE_GPS, -1);
        assertTrue(logging());
        tracker.setModeFlags(LocationTracker.MODE_OFF_MAP | LocationTracker.MODE_LOGGING);
    }

    @Test
    public void standingStillSuspendsLoggingWithResumeOrStop() {
        int interval = LocationTracker.SUSPEND_INTERVALS[Prefs.getIntValue("pref_suspend")] * 1000;
        LocationTracker.onTimerTick(tracker, tracker.stillTimer, interval);  // what the still timer runs
        shadowOf(getMainLooper()).idle();

        assertFalse(logging());
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertTrue(notice.getStringExtra("title").startsWith("Tracking was suspended at "));
        assertEquals("You had not moved in " + interval / 60000 + " min", notice.getStringExtra("message"));
        assertEquals("Resume", notice.getStringExtra("button1"));
        assertEquals(LocationTracker.ACTION_STOP_LOGGING, notice.getStringExtra("broadcast2"));

        TappedApp.sendNoteBroadcast(notice.getStringExtra("broadcast2"), -1);  // Stop
        assertFalse(Prefs.getFlag("runLogEnabled"));
        TappedApp.sendNoteBroadcast(LocationTracker.ACTION_RESTORE_GPS, -1);
        assertFalse(logging());
    }

    @Test
    public void aFailedGpsCheckSavesTheLogAndStopsTheService() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tracker.setModeFlags(LocationTracker.MODE_TRACKING);  // Track Me, with GPS now off
        assertFalse(logging());
        assertTrue(new File(TappedApp.filesDir, TrackLogManager.fileNameFor(tracker.trackStart)).exists());
        assertNotNull(shadowOf(app).getNextStoppedService());  // the location service
    }
}
