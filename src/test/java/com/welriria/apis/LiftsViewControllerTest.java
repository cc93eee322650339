package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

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
public class LiftsViewControllerTest {

    @Test
    public void liftsShowTheFeedsStatusAndALiftOpensItsDetails() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
            int icon = 0;
            while (!((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("LiftsViewController"))
                icon++;
            ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
            shadowOf(getMainLooper()).idle();
            LiftsViewController lifts = (LiftsViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            ArrayList<View> rows = new ArrayList<>();
            for (int wait = 0; wait < 100 && rows.isEmpty(); wait++) {  // the feed arrives on OkHttp's thread
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                lifts.recyclerView.findViewsWithText(rows, "Reopening expected by 11am", View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals("On Hold (Hours 8:30am - 4:00pm). Reopening expected by 11am", ((TextView)rows.get(0)).getText().toString());
            assertEquals("Lifts (Dec 16, 7:45 AM)", home.toolbar.getTitle().toString());

            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
            lifts.recyclerView.findContainingItemView(rows.get(0)).performClick();
            shadowOf(getMainLooper()).idle();

            AlertDialog detail = (AlertDialog)ShadowDialog.getLatestDialog();
            assertTrue(detail.isShowing());
            ListView list = detail.getListView();
            View status = list.getAdapter().getView(0, null, list);
            assertEquals("Status", ((TextView)status.findViewById(Ids.textLabel)).getText().toString());
            assertEquals("On Hold", ((TextView)status.findViewById(Ids.textDetail)).getText().toString());
        } finally {
            feeds.stop(0);
        }
    }
}
