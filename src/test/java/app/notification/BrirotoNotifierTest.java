package app.notification;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.briroto.android.hal.BrirotoService;
import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.BrirotoManager;
import com.welriria.app.TappedApp;

import app.data.Prefs;
import app.detail.SubjectConfirmListener;
import app.plist.Dictionary;
import app.sync.Session2;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sync.SyncServer;

/**
 * The location-sharing service's notifier: while a share runs, the foreground notification shows
 * the time left and how many watch it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrirotoNotifierTest {
    HttpServer server;

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));  // the app's clock runs too
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @After
    public void stop() {
        ((Session2) BrirotoManager.getInstance().briroto).stop();
        server.stop(0);
    }

    @Test
    public void anActiveShareShowsItsTimeLeftUntilItIsExpired() throws Exception {
        server = SyncServer.start(0);
        ((Dictionary) TappedApp.resort.resortData.map.get("briroto")).put("server", "127.0.0.1:" + server.getAddress().getPort());
        BrirotoManager.instance = null;  // a fresh process: no engine, no notifier yet (Robolectric keeps statics)
        BrirotoService.s_handler = null;
        Dictionary profile = new Dictionary();  // the stored sharing profile: four-hour shares
        profile.put("brirotoDuration", Integer.valueOf(4 * 60 * 60));
        profile.put("brirotoUpdateMode", Integer.valueOf(1));
        Prefs.setJsonValue("gProfile", profile);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(IconViewController.class).setup();
        BrirotoManager manager = BrirotoManager.getInstance();
        await(() -> manager.trackingMessage != null);

        // The engine asked for its service; Android creates it from that intent.
        Intent start = shadowOf(app).getNextStartedService();
        BrirotoService service = Robolectric.buildService(BrirotoService.class, start).create().startCommand(0, 1).get();

        new SubjectConfirmListener(((Session2) manager.briroto).getConsentManager()).onClick(null, 0);  // agreed
        Dictionary ann = new Dictionary();
        ann.put("brirotoInviteAddress", "ann@example.com");
        manager.resendInvite(ann);
        await(() -> shadowOf(service).getLastForegroundNotification() != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // the countdown's first tick
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getActiveNotifications().length);
        Notification timeLeft = shadowOf(notifications).getActiveNotifications()[0].getNotification();
        String title = timeLeft.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title, title.matches("Sharing location, (4:00:00|3:59:5\\d) left"));
        assertEquals("0 watching, 0 shares", timeLeft.extras.getString(Notification.EXTRA_TEXT));

        // Expired (as the friends list's Expire does), the share leaves no notification.
        app.sync.Ticket share = (app.sync.Ticket) ((Session2) manager.briroto).getHistoryManager().tickets.get(0);
        await(() -> share.ticketId != null);  // the server has it
        share.start();
        await(() -> shadowOf(notifications).getActiveNotifications().length == 0);
    }
}
