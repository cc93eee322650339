package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.detail.VideoCamFragment;
import app.drawable.Ids;
import app.plist.Dictionary;

import feeds.FeedServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CamViewControllerTest {

    @Test
    public void camsShowTheirStillsAndAVideoCamSwitchesToItsStream() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
            int icon = 0;
            while (!((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("CamViewController"))
                icon++;
            ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
            shadowOf(getMainLooper()).idle();
            CamViewController cams = (CamViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            ArrayList<View> names = new ArrayList<>();
            cams.recyclerView.findViewsWithText(names, "Summit", View.FIND_VIEWS_WITH_TEXT);
            View base = cams.recyclerView.getChildAt(0);
            View summit = cams.recyclerView.getChildAt(cams.recyclerView.indexOfChild(names.get(0)) - 1);
            for (int wait = 0; wait < 100 && !(base.isEnabled() && summit.isEnabled()); wait++) {  // a cell takes taps once its still arrived
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertTrue(base.isEnabled());

            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
            summit.performClick();
            shadowOf(getMainLooper()).idle();
            VideoCamFragment cam = (VideoCamFragment)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            assertEquals("http://localhost:18088/camera/summit/relay/playlist.m3u8", shadowOf(cam.videoView).getVideoURIString());
            ShadowDialog.getLatestDialog().dismiss();  // the one-time "double tap" hint

            home.toolbar.getMenu().performIdentifierAction(Ids.menu_camswitch, 0);
            shadowOf(getMainLooper()).idle();
            assertEquals(View.VISIBLE, cam.videoView.getVisibility());
            assertEquals("Summit \u25C9", home.toolbar.getTitle().toString());
        } finally {
            feeds.stop(0);
        }
    }
}
