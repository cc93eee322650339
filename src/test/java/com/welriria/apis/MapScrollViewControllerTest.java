package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.LocationService;
import com.welriria.app.TappedApp;

import app.data.LiftStatus;
import app.data.LocationTracker;
import app.data.TrailStatus;
import app.drawable.Ids;
import app.map.GeoPoint;
import app.plist.Dictionary;

import feeds.FeedServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapScrollViewControllerTest {
    IconViewController home;
    LocationManager gps;

    @Before
    public void deviceWithGps() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TappedApp.hasGps = true;           // Robolectric's package manager lists no GPS feature
        LocationTracker.instance = null;   // a new process has no tracker (statics outlive the test's app)
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
    }

    Object open(String controller) {
        int icon = 0;
        while (!((Dictionary) TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals(controller))
            icon++;
        ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    /** Taps Locate Me and runs the GPS service the tracker started, as Android would. */
    MapScrollViewController locateMe() {
        MapScrollViewController map = (MapScrollViewController) open("MapScrollViewController");
        assertTrue(shadowOf(home).clickMenuItem(Ids.menu_locateMe));
        Robolectric.buildService(LocationService.class, shadowOf(home.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        return map;
    }

    @Test
    public void theTrailMapIsBackAfterTheScreenTurns() {
        org.robolectric.android.controller.ActivityController<IconViewController> turning = Robolectric.buildActivity(IconViewController.class).setup();
        home = turning.get();
        open("MapScrollViewController");
        home = turning.recreate().get();  // a rotation: the map is rebuilt from its saved state
        shadowOf(getMainLooper()).idle();
        assertNotNull(((MapScrollViewController) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer)).filter);
    }

    int fixes;

    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(++fixes * 10000000000L);  // 10 s apart
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis() + 1000);
        shadowOf(gps).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void locateMeMarksTheGpsFixOnTheTrailMap() {
        MapScrollViewController map = locateMe();
        fix(44.1352, -72.9013);

        PointF expected = TappedApp.resort.toMapPoint(new GeoPoint(map.currentLocation), 0);
        assertTrue(expected.x > 0 && expected.y > 0);
        assertEquals(expected, map.markerPoint);
        assertTrue(map.markerRect.contains(expected.x, expected.y));
        assertEquals(map.beadImage, map.markerImage);
        assertEquals(View.GONE, map.bottomBar.getVisibility());  // one map: no buttons to switch maps
    }

    @Test
    public void trackMeFollowsEachFixAndIsBackOnReturnToTheMap() {
        MapScrollViewController map = (MapScrollViewController) open("MapScrollViewController");
        assertTrue(shadowOf(home).clickMenuItem(Ids.menu_trackMe));
        Robolectric.buildService(LocationService.class, shadowOf(home.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        fix(44.1352, -72.9013);
        fix(44.1371, -72.9042);
        assertEquals(TappedApp.resort.toMapPoint(new GeoPoint(map.currentLocation), 0), map.markerPoint);
        assertEquals(44.1371, map.currentLocation.getLatitude(), 0);

        home.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, LocationTracker.getInstance().trackMode & LocationTracker.MODE_TRACKING);  // GPS off away from the map
        open("MapScrollViewController");
        assertEquals(LocationTracker.MODE_TRACKING, LocationTracker.getInstance().trackMode & LocationTracker.MODE_TRACKING);
        assertTrue(shadowOf(home).clickMenuItem(Ids.menu_trackMe));  // off, and leaving keeps it off (the
        home.getOnBackPressedDispatcher().onBackPressed();            // app's prefs outlive this test's app)
    }

    @Test
    public void aFixOffTheMapShowsWhereItIsInsteadOfAMarker() {
        MapScrollViewController map = locateMe();
        fix(44.3, -72.5);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(map.getString(app.drawable.StringIds.outsideMapArea),
                ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Latitude: 44.30000\nLongitude: -72.50000",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, map.markerRect);
    }

    /** The trail paths the map draws, by colour: Trails.plist color (groomed), patternColor (closed). */
    static String overlay(MapScrollViewController map) {
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
        map.mapView.draw(screen);
        String colours = "";
        for (int i = 0; i < shadowOf(screen).getPathPaintHistoryCount(); i++)
            colours += String.format("%06X ", shadowOf(screen).getDrawnPathPaint(i).getColor() & 0xFFFFFF);
        return colours.trim();
    }

    @Test
    public void theTrailStatusOverlayShowsGroomedAndClosedTrailsAsChosen() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            MapScrollViewController map = (MapScrollViewController) open("MapScrollViewController");
            for (int wait = 0; wait < 100 && TrailStatus.getInstance().timestampDate == null; wait++) {
                Thread.sleep(50);  // the feed arrives on OkHttp's thread
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // lifttrails.xml: Lower Meadow and Ridge Run groomed, Cliffside closed, Boulder Park neither
            assertEquals("FFD600 FFD600 D32F2F", overlay(map));

            long down = SystemClock.uptimeMillis();  // a finger's touch and hold: "Display Options"
            map.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            map.mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
            ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Show Closed", options.getItemAtPosition(1).toString());
            options.performItemClick(options.getChildAt(1), 1, 1);
            shadowOf(getMainLooper()).idle();
            assertEquals("FFD600 FFD600", overlay(map));
            map.mapView.performLongClick();  // back on: the app's prefs outlive this test's app
            options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            options.performItemClick(options.getChildAt(1), 1, 1);
        } finally {
            feeds.stop(0);
        }
    }

    @Test
    public void aLiftTappedOnTheTrailMapShowsItsDetails() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            MapScrollViewController map = (MapScrollViewController) open("MapScrollViewController");
            for (int wait = 0; wait < 100 && LiftStatus.getInstance().updatedDate == null; wait++) {
                Thread.sleep(50);  // the map reads lift status from its feed on OkHttp's thread
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // Lifts.plist: Summit Express runs {384,320} to {192,166}
            VillageScrollViewControllerTest.tap(map.mapView, map.mapView.imageToViewPoint(288, 243));

            android.app.Dialog detail = ShadowDialog.getLatestDialog();
            assertTrue(detail.isShowing());
            ArrayList<View> found = new ArrayList<>();
            detail.getWindow().getDecorView().findViewsWithText(found, "Summit Express", View.FIND_VIEWS_WITH_TEXT);
            detail.getWindow().getDecorView().findViewsWithText(found, "Travel Time", View.FIND_VIEWS_WITH_TEXT);
            detail.getWindow().getDecorView().findViewsWithText(found, "Open", View.FIND_VIEWS_WITH_TEXT);  // lifttrails.xml: lift 1
            assertEquals(3, found.size());
        } finally {
            feeds.stop(0);
        }
    }

    @Test
    public void aTrailTappedInTheTrailsListIsOutlinedOnTheMap() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            TrailViewController trails = (TrailViewController) open("TrailViewController");
            ArrayList<View> found = new ArrayList<>();
            for (int wait = 0; wait < 100 && found.isEmpty(); wait++) {  // the feed arrives on OkHttp's thread
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                trails.recyclerView.findViewsWithText(found, "Lower Meadow", View.FIND_VIEWS_WITH_TEXT);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
            trails.recyclerView.findContainingItemView(found.get(0)).performClick();
            shadowOf(getMainLooper()).idle();

            MapScrollViewController map = (MapScrollViewController) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            assertEquals("Lower Meadow", home.toolbar.getTitle().toString());
            assertEquals(MapScrollViewController.VMODE_TRAILS, map.displayMode);
            RectF outline = new RectF();
            assertNotNull(map.logPaths[0]);
            map.logPaths[0].computeBounds(outline, true);
            assertEquals(new RectF(307, 192, 410, 269), outline);  // Trails.plist: {307,192}:{340,240}:{410,269}
        } finally {
            feeds.stop(0);
        }
    }
}
