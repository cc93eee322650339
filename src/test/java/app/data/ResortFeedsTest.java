package app.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.plist.Dictionary;
import app.plist.ObjectArray;

import feeds.FeedServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResortFeedsTest {

    @Test
    public void dealsPhotosAndActivitiesLoadTheirFeedsOnceTheNetworkIsUp() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            Robolectric.buildActivity(IconViewController.class).setup();
            shadowOf(getMainLooper()).idle();
            TappedApp.initSingletons();  // as after a season switch: the deals, photo and activities managers are made
            for (ConnectivityManager.NetworkCallback callback : shadowOf(TappedApp.connectivityManager).getNetworkCallbacks())
                callback.onAvailable(null);
            for (int wait = 0; wait < 100 && (DealsManager.instance.refreshing || PhotoManager.instance.loading || ActivitiesManager.instance.loading); wait++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }

            Dictionary deal = (Dictionary)((ObjectArray)((Dictionary)DealsManager.instance.deals.get(0)).get("deals")).get(0);
            assertEquals("Midweek Lift Tickets", deal.getString("dealTitle"));
            assertEquals("Save 25 percent on lift tickets Monday to Thursday.", deal.getString("eventDescription"));
            assertEquals("Dec 15", ((Dictionary)PhotoManager.instance.photoArray.get(0)).getString("photoTitle"));
            Dictionary tubing = (Dictionary)ActivitiesManager.instance.activities.get(0);
            assertEquals("Snow Tubing", tubing.getString("name"));  // from the bundled SpecialActivities, joined by feedID
            assertEquals("Open 3pm - 8pm", tubing.getString("itemInfo"));
        } finally {
            feeds.stop(0);
        }
    }

    @Test
    public void aPhotoWithoutADateLeavesTheOtherPhotosOfTheFeed() {
        PhotoManager photos = new PhotoManager();
        photos.dataLoaded("<photos><photo thumb=\"photos/a.png\" location=\"photos/a.png\"/>"
                + "<photo uploaddate=\"2026-12-15 14:20\" thumb=\"photos/b.png\" location=\"photos/b.png\"/></photos>", null);
        assertEquals(1, photos.photoArray.size());
        assertEquals("Dec 15", ((Dictionary)photos.photoArray.get(0)).getString("photoTitle"));
    }
}
