package app.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.data.Prefs;
import app.data.ResortMap;
import app.detail.AccessDialog;
import app.detail.PopupWebDialog;
import app.drawable.Ids;
import app.plist.DateValue;

import feeds.FeedServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
    HttpServer feeds;

    @Before
    public void startFeeds() throws Exception {
        feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        // A fresh install: Robolectric keeps Prefs' store from the first test of the JVM.
        Prefs.prefs.edit().clear().commit();
        RuntimeEnvironment.getApplication().onCreate();
    }

    @After
    public void stopFeedsAndActivities() {
        feeds.stop(0);
        for (ActivityController<IconViewController> home : started)
            home.pause().stop().destroy();
    }

    final List<ActivityController<IconViewController>> started = new ArrayList<>();

    IconViewController start() {
        started.add(Robolectric.buildActivity(IconViewController.class).setup());
        shadowOf(getMainLooper()).idle();
        return started.get(started.size() - 1).get();
    }

    static AlertDialog prompt(String title) {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView)dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        return dialog;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startsAskForARatingFetchTheConfigurationShowItsNoticeAndAskForAnEmailAddress() throws Exception {
        // Installed over a week ago: the rating prompt waits seven days after the first start.
        Prefs.setInt("reviewCheckDate", (int)(System.currentTimeMillis() / 1000) - 8 * 24 * 3600);
        start();
        prompt("Have You Rated Sugarbush?").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> Prefs.getIntPref("configurationValidDate") > 0);

        // The next start of the app reads the configuration fetched by this one.
        RuntimeEnvironment.getApplication().onCreate();
        IconViewController home = start();
        PopupWebDialog notice = (PopupWebDialog)home.getSupportFragmentManager().findFragmentByTag("noticePopup");
        assertEquals("http://localhost:18088/notice.html", shadowOf(notice.webView).getLastLoadedUrl());
        notice.dismiss();

        home = start();
        AccessDialog access = (AccessDialog)home.getSupportFragmentManager().findFragmentByTag("dialog");
        EditText address = access.getDialog().findViewById(Ids.name);
        address.setText("skier@");
        access.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The email address is invalid", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.getFlag("providedEmail"));
        address.setText("skier@example.com");
        access.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(Prefs.getFlag("providedEmail"));
        assertFalse(access.dialog.isShowing());
        waitFor(() -> FeedServer.subscribers.contains("skier@example.com"));
    }

    @Test
    public void aSummerSettingInWinterOffersTheSwitchToWinter() {
        // Left by earlier runs: summer chosen in the settings over a week ago, today's rating
        // prompt and notice seen.
        Prefs.storeInt("pref_season", 1);
        Prefs.setInt("seasonCheckDate", (int)(System.currentTimeMillis() / 1000) - 8 * 24 * 3600);
        Prefs.setInt("reviewCheckDate", (int)(System.currentTimeMillis() / 1000));
        Prefs.setInt("noticeCheckDate", (int)(System.currentTimeMillis() / 1000));
        ResortMap.seedSeasonPref = false;  // a new process: the update's season seeding was the last start's
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(TappedApp.resort.summer);

        start();
        prompt("Switch to Winter Season?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(TappedApp.resort.summer);
        assertEquals(0, Prefs.getIntValue("pref_season"));
        ViewGroup grid = TappedApp.mainActivity.findViewById(Ids.iconView);
        assertEquals(TappedApp.resort.getViewItems().size(), grid.getChildCount());
    }

    @Test
    @Config(instrumentedPackages = "app.base")  // BaseActivity reads the time from Robolectric's clock
    public void aStartAfterTheSeasonEndShowsTheExpiredPage() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        start();
        waitFor(() -> Prefs.getIntPref("configurationValidDate") > 0);

        Date seasonEnd = ((DateValue)TappedApp.resort.resortData.get("endDate")).date;
        SystemClock.setCurrentTimeMillis(seasonEnd.getTime() + 46L * 24 * 3600 * 1000);
        IconViewController home = start();
        WebViewController page = (WebViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals(TappedApp.resort.resortData.getString("expiredURL"), shadowOf(page.wView).getLastLoadedUrl());
        assertEquals(0, ((ViewGroup)home.findViewById(Ids.iconView)).getChildCount());
    }
}
