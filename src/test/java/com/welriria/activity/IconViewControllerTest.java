package com.welriria.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welriria.app.TappedApp;

import app.drawable.Ids;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconViewControllerTest {

    @Test
    public void homeGridShowsTheMasterViewsAndAnIconOpensItsScreen() {
        IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
        shadowOf(getMainLooper()).idle();

        ObjectArray items = TappedApp.resort.getViewItems();
        ViewGroup grid = home.findViewById(Ids.iconView);
        assertEquals(items.size(), grid.getChildCount());

        grid.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();

        Dictionary first = (Dictionary) items.get(0);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals("com.welriria.apis." + first.getString("controllerName"), shown.getClass().getName());
        assertEquals(TappedApp.getStringResource(first.get("baseTitle")), shown.getArguments().getString("pageTitle"));
    }
}
