package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ConditionsViewControllerTest {

    @Test
    public void conditionsShowTheSnowReportAndTheForecastDays() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
            int icon = 0;
            while (!((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("ConditionsViewController"))
                icon++;
            ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
            shadowOf(getMainLooper()).idle();
            ConditionsViewController conditions = (ConditionsViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            ArrayList<View> found = new ArrayList<>();
            for (int wait = 0; wait < 100 && found.isEmpty(); wait++) {  // the feeds arrive on OkHttp's thread
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                conditions.recyclerView.findViewsWithText(found, "Snow Showers Likely", View.FIND_VIEWS_WITH_TEXT);
            }
            View day = conditions.recyclerView.findContainingItemView(found.get(0));
            assertEquals("Wednesday", ((TextView)day.findViewById(Ids.dayText)).getText().toString());
            assertEquals("24°F", ((TextView)day.findViewById(Ids.maxValueText)).getText().toString());

            found.clear();
            conditions.recyclerView.findViewsWithText(found, "New Snow 24 Hours:", View.FIND_VIEWS_WITH_TEXT);
            View snow = conditions.recyclerView.findContainingItemView(found.get(0));
            assertEquals("4 in", ((TextView)snow.findViewById(Ids.v1)).getText().toString());

            found.clear();
            conditions.recyclerView.findViewsWithText(found, "1/3 open", View.FIND_VIEWS_WITH_TEXT);
            View counts = conditions.recyclerView.findContainingItemView(found.get(0));
            // Boulder Park is excluded from the count
            assertEquals("2/3 open, 2/3 groomed", ((TextView)counts.findViewById(Ids.v2_c_l)).getText().toString());
        } finally {
            feeds.stop(0);
        }
    }
}
