package com.welriria.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.activity.IconViewController;
import com.welriria.app.PushWooshManager;
import com.welriria.app.TappedApp;

import app.data.LocationTracker;
import app.data.Prefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RTLocationWorkerTest {

    /** A process start: the home comes to the front, and 2 s later the foreground hook runs. */
    static ActivityController<IconViewController> startApp() {
        TappedApp.localPushInitialized = false;  // a new process (Robolectric keeps statics between starts)
        ActivityController<IconViewController> home = Robolectric.buildActivity(IconViewController.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return home;
    }

    @Test
    public void afterTheResortNotificationsConsentTheWorkerTagsTheDistanceToTheResort() throws Exception {
        // As installed: never asked, and no tracker yet (Robolectric keeps statics and Prefs' store between tests).
        Prefs.prefs.edit().remove("localPushOK").commit();
        LocationTracker.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<IconViewController> first = startApp();
        AlertDialog consent = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Resort Notifications", ((TextView)consent.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(Prefs.getFlag("localPushOK"));
        first.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The phone is charging and last knew a place 1 km north of the resort.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Location near = new Location(LocationManager.PASSIVE_PROVIDER);
        near.setLatitude(44.1358 + 1000 / 111132.0);
        near.setLongitude(-72.9012);
        near.setTime(System.currentTimeMillis());
        shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, near);

        startApp();
        PushWooshManager push = PushWooshManager.getInstance();
        for (int i = 0; i < 100 && (push.tags == null || push.tags.getString("basedistance") == null); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1000, Integer.parseInt(push.tags.getString("basedistance")), 10);
    }
}
