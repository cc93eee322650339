package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.detail.PathDetailFragment;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TrailViewControllerTest {

    static ArrayList<View> rows(Fragment table, String text) {
        ArrayList<View> found = new ArrayList<>();
        ((app.detail.TableFragment)table).recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    public void aSearchedTrailOpensItsDetailsAndTheDetailsOpenItOnTheMap() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
            int icon = 0;
            while (!((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("TrailViewController"))
                icon++;
            ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
            shadowOf(getMainLooper()).idle();
            TrailViewController trails = (TrailViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            for (int wait = 0; wait < 100 && rows(trails, "Cliffside").isEmpty(); wait++) {  // the feed arrives on OkHttp's thread
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }

            trails.searchView.setIconified(false);
            trails.searchView.setQuery("ridge", false);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
            assertTrue(rows(trails, "Cliffside").isEmpty());
            trails.recyclerView.findContainingItemView(rows(trails, "Ridge Run").get(0)).performClick();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

            PathDetailFragment detail = (PathDetailFragment)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            assertEquals("Ridge Run", home.toolbar.getTitle().toString());
            assertEquals(1, rows(detail, "3975 ft").size());
            detail.recyclerView.findContainingItemView(rows(detail, "Map").get(0)).performClick();
            shadowOf(getMainLooper()).idle();

            MapScrollViewController map = (MapScrollViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            assertEquals("Ridge Run", map.getArguments().getString("pageTitle"));
        } finally {
            feeds.stop(0);
        }
    }
}
