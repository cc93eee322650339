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

import app.data.EventLoader;
import app.detail.EventDetailFragment;
import app.drawable.Ids;
import app.plist.Dictionary;
import app.plist.ObjectArray;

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
public class EventViewControllerTest {

    static View row(app.detail.TableFragment table, String text) {
        ArrayList<View> found = new ArrayList<>();
        table.recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : table.recyclerView.findContainingItemView(found.get(0));
    }

    @Test
    public void anEventOpensItsDetailsAndItsWebPage() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
            int icon = 0;
            while (!((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("EventViewController"))
                icon++;
            ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
            shadowOf(getMainLooper()).idle();
            EventViewController events = (EventViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            for (int wait = 0; wait < 100 && row(events, "Torchlight Parade") == null; wait++) {  // the feed arrives on OkHttp's thread
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
            row(events, "Torchlight Parade").performClick();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

            EventDetailFragment detail = (EventDetailFragment)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            assertEquals("Thu, Dec 31", home.toolbar.getTitle().toString());
            assertTrue(row(detail, "Torchlight Parade") != null);
            row(detail, "More Information\u2026").performClick();
            shadowOf(getMainLooper()).idle();

            WebViewController page = (WebViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            assertEquals("http://localhost:18088/events/torchlight.html", shadowOf(page.wView).getLastLoadedUrl());
        } finally {
            feeds.stop(0);
        }
    }

    @Test
    public void anEventWithoutAnEndDateKeepsTheOtherEventsOfTheFeed() {
        EventLoader loader = new EventLoader();
        loader.allEvents = new ObjectArray(2);
        loader.dataLoaded("<events><event name=\"Night Skiing\" startDate=\"2099-01-08T16:00:00\"/>"
                + "<event name=\"Kids Race Series\" startDate=\"2099-01-09T09:00:00\" endDate=\"2099-01-10T15:00:00\"/></events>",
                "http://localhost:18088/events.xml");
        assertEquals(2, loader.allEvents.size());
        assertEquals("Night Skiing", ((Dictionary)loader.allEvents.get(0)).getString("eventTitle"));
    }
}
