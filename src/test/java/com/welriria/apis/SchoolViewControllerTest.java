package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.drawable.Ids;
import app.plist.Dictionary;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchoolViewControllerTest {

    @Test
    public void aLessonRowOpensItsPageInTheWebView() {
        IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
        int icon = 0;
        while (!((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("SchoolViewController"))
            icon++;
        ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last

        SchoolViewController school = (SchoolViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        ArrayList<View> rows = new ArrayList<>();
        school.recyclerView.findViewsWithText(rows, "Private Lessons", View.FIND_VIEWS_WITH_TEXT);
        school.recyclerView.findContainingItemView(rows.get(0)).performClick();
        shadowOf(getMainLooper()).idle();

        WebViewController page = (WebViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals("http://localhost:18088/school.html#private", shadowOf(page.wView).getLastLoadedUrl());
        assertEquals("Private Lessons", home.toolbar.getTitle());
    }
}
