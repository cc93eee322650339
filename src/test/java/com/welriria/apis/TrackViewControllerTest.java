package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import androidx.core.content.FileProvider;

import com.welriria.activity.IconViewController;
import com.welriria.app.LocationService;
import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.data.LocationTracker;
import app.data.Prefs;
import app.data.TrackLogManager;
import app.detail.ListDialogFragment;
import app.detail.TableFragment;
import app.drawable.Ids;
import app.map.PackedLocation;
import app.plist.Dictionary;
import app.plist.ObjectArray;
import app.plist.Value;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TrackViewControllerTest {
    Application app;
    LocationManager gps;
    IconViewController home;

    @Before
    public void deviceWithGps() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TappedApp.hasGps = true;           // Robolectric's package manager lists no GPS feature
        LocationTracker.instance = null;   // a new process has neither (statics outlive the test's app)
        TappedApp.dataStore = null;
        Field roots = FileProvider.class.getDeclaredField("sCache");  // FileProvider keeps the first app's
        roots.setAccessible(true);                                      // folders in a static
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A run down the mountain: twelve fixes 5 s apart, each 15 m lower than the one before. */
    static ArrayList<Location> run(long start) {
        ArrayList<Location> fixes = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(44.1385 - i * 0.0005);
            fix.setLongitude(-72.9085 + i * 0.0005);
            fix.setAltitude(1100 - i * 15);
            fix.setAccuracy(8);
            fix.setTime(start + i * 5000);
            fix.setElapsedRealtimeNanos((i + 1) * 5000000000L);
            fixes.add(fix);
        }
        return fixes;
    }

    TableFragment open(String controller) throws InterruptedException {
        if (home == null)
            home = Robolectric.buildActivity(IconViewController.class).setup().get();
        int icon = 0;
        while (!((Dictionary) TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals(controller))
            icon++;
        ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        return shown();
    }

    TableFragment shown() throws InterruptedException {
        for (int i = 0; i < 20; i++) {  // logs are read on AsyncTask threads
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return (TableFragment) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    static View row(TableFragment table, String text) {
        ArrayList<View> found = new ArrayList<>();
        table.recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : table.recyclerView.findContainingItemView(found.get(0));
    }

    static String text(View view) {
        if (view instanceof android.widget.TextView)
            return ((android.widget.TextView) view).getText() + " ";
        String text = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text += text(((ViewGroup) view).getChildAt(i));
        return text;
    }

    void tap(View view) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
        view.performClick();
    }

    @Test
    public void trackingLogsTheGpsFixesIntoTodaysLog() throws Exception {
        TableFragment tracks = open("TrackViewController");
        Switch tracking = tracks.recyclerView.findViewById(Ids.switchButton);
        tracking.performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Tracking is Active", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        LocationService service = Robolectric.buildService(LocationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("Tracking is active",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        for (Location fix : run(System.currentTimeMillis() + 1000)) {
            shadowOf(gps).simulateLocation(fix);
            shadowOf(getMainLooper()).idle();
        }
        tracking.performClick();
        tracks = shown();

        assertFalse(tracking.isChecked());
        assertNotNull(shadowOf(app).getNextStoppedService());
        File log = new File(TappedApp.filesDir, TrackLogManager.fileNameFor(new Date()));
        byte[] bytes = Files.readAllBytes(log.toPath());
        assertEquals("bplist00", new String(bytes, 0, 8, StandardCharsets.US_ASCII));
        assertEquals(12, ((ObjectArray) Value.parse(log)).size());
        String today = text(row(tracks, "Today"));
        assertTrue(today, today.startsWith("Today:  1 run Vertical: " + AppUtils.formatHeight(165, true)));
    }

    /** Today's log as the tracker saves it, with one run. */
    static void todaysLog() {
        ObjectArray points = new ObjectArray(12);
        for (Location fix : run(System.currentTimeMillis() - 3600000))
            points.items.add(new PackedLocation(fix));
        AppUtils.savePlist(TrackLogManager.fileNameFor(new Date()), points);
    }

    @Test
    public void aDaysLogReplaysOnTheTrailMapAndSharesASnapshot() throws Exception {
        todaysLog();
        TableFragment tracks = open("TrackViewController");
        String rate = text(row(tracks, "Replay Rate"));
        tap(row(tracks, "Today"));
        shadowOf(getMainLooper()).idle();

        MapScrollViewController map = (MapScrollViewController) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals("Today Tracks", home.toolbar.getTitle().toString());
        assertNotNull(map.logPaths[0]);
        assertEquals(12, ((ObjectArray) map.logTracks[0].get(0)).size());

        assertEquals("Replay Rate " + (int) map.replayRate + "x ", rate);  // the rate the replay runs at
        assertTrue(shadowOf(home).clickMenuItem(Ids.map_replay));
        Canvas screen = new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100 && map.an != null; frame++) {  // the bead moves as the map redraws
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            map.mapView.draw(screen);
        }
        assertNull(map.an);
        assertEquals(1, map.replayTrackIndex);  // past the day's only run

        assertTrue(shadowOf(home).clickMenuItem(Ids.menu_share));
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals("1 Runs (" + AppUtils.formatDistance(165, true) + ").\n", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(TappedApp.packageName, image.getAuthority());
    }

    @Test
    public void aReusedReplayRateRowStoresItsOwnRate() throws Exception {
        TableFragment tracks = open("TrackViewController");
        tap(row(tracks, "Replay Rate"));
        shadowOf(getMainLooper()).idle();
        ListDialogFragment picker = (ListDialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView rates = picker.getView().findViewById(Ids.listView);
        View reused = rates.getAdapter().getView(4, rates.getChildAt(0), rates);  // a scrolled list hands row 0 to row 4
        try {
            reused.findViewById(Ids.checkBox).performClick();
            assertEquals(4, Prefs.getIntPref("replayRate"));
        } finally {
            Prefs.setInt("replayRate", 2);  // the default; the app's prefs outlive this test's app
        }
    }

    @Test
    public void aDaysRunsShowTheirStatsAndGoOutAsAKmlAttachment() throws Exception {
        todaysLog();
        TableFragment tracks = open("TrackViewController");
        tap(row(tracks, "Today").findViewById(Ids.cellImageAccessory));
        TableFragment detail = shown();
        assertEquals("Today Tracks", home.toolbar.getTitle().toString());
        String run = text(row(detail, AppUtils.formatHeight(165, true)));
        assertTrue(run, run.startsWith("1 ("));
        assertTrue(run, run.contains("0:55"));

        tap(row(detail, "Email as KML Document"));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.google-earth.kml+xml", send.getType());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(TappedApp.packageName, attachment.getAuthority());
        String kml = new String(Files.readAllBytes(new File(app.getCacheDir(), attachment.getLastPathSegment()).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(kml, kml.contains("-72.908500,44.138500,1100 "));
        assertTrue(kml, kml.trim().endsWith("</kml>"));
    }

    @Test
    public void aLogOfAnEarlierSeasonShowsWhenThatSeasonIsPicked() throws Exception {
        todaysLog();
        Date lastWinter = new Date(System.currentTimeMillis() - 365L * 86400000);
        AppUtils.savePlist(TrackLogManager.fileNameFor(lastWinter), Value.parse(new File(TappedApp.filesDir,
                TrackLogManager.fileNameFor(new Date()))));
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        TrackLogManager.instance.updateSeasons();  // as when TrackViewController's class loads
        int year = TappedApp.resort.year;
        TableFragment tracks = open("TrackViewController");
        String season = text(row(tracks, "day total"));
        assertTrue(season, season.startsWith(String.format("Winter %d\u2013%d (1 day total)", year, year + 1)));

        try {
            tap(row(tracks, "day total"));
            shadowOf(getMainLooper()).idle();
            ListDialogFragment picker = (ListDialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
            ListView seasons = picker.getView().findViewById(Ids.listView);
            assertEquals(3, seasons.getCount());  // all seasons, this one, the one before
            seasons.getChildAt(2).findViewById(Ids.checkBox).performClick();
            tracks = shown();

            season = text(row(tracks, "day total"));
            assertTrue(season, season.startsWith(String.format("Winter %d\u2013%d (1 day total)", year - 1, year)));
            String day = text(row(tracks, " run"));
            assertTrue(day, day.startsWith(new SimpleDateFormat("MMM d yyyy").format(lastWinter) + ":  1 run"));
        } finally {
            Prefs.setInt("seasonYear", 1);  // the app's prefs outlive this test's app in the shared JVM
        }
    }

    @Test
    public void runsAddedToADayStayInItsLogWhenTheListReloads() throws Exception {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        Date day = new Date(TappedApp.resort.seasonStart.getTime() + 86400000);  // a day no other test logs
        ObjectArray points = new ObjectArray(24);
        for (Location fix : run(day.getTime()))
            points.items.add(new PackedLocation(fix));
        AppUtils.savePlist(TrackLogManager.fileNameFor(day), points);
        TrackLogManager logs = TrackLogManager.instance;
        logs.startYear = logs.endYear = TappedApp.resort.year;  // this season, as the Tracks screen picks it
        for (int reload = 0; reload < 2; reload++) {
            shadowOf(getMainLooper()).idle();  // screens of earlier tests take their broadcasts first
            logs.reset(true);
            logs.getLogs();  // the first load reads the day's log from its file
            for (int i = 0; i < 20; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            if (reload == 0) {
                for (Location fix : run(day.getTime() + 1800000))
                    points.items.add(new PackedLocation(fix));
                logs.addLog(points, day);  // a second run, as the tracker adds it every 25 fixes
            }
        }
        assertEquals(2, ((ObjectArray) ((Dictionary) logs.getLogs().get(0)).map.get("logRuns")).size());
    }
}
