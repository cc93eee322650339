package com.welriria.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.detail.SettingsFragment;
import app.drawable.Ids;
import app.plist.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {
    IconViewController home;

    Fragment shown() {
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    void tapMenu(int id) {
        home.toolbar.getMenu().performIdentifierAction(id, 0);
    }

    void tapIcon(String controllerName, String url) {
        int i = 0;
        for (Dictionary item : TappedApp.resort.getViewItems()) {
            if (item.getString("controllerName").equals(controllerName) && (url == null || url.equals(item.getString("url"))))
                break;
            i++;
        }
        ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(i).performClick();
    }

    @Test
    public void anIconOpensItsTitledPageAndBackReturnsToTheMenuOfSettingsHelpAndAbout() {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        tapIcon("SchoolViewController", null);
        String title = TappedApp.getStringResource("SchoolTitle");
        assertEquals(title, shown().getArguments().getString("pageTitle"));
        assertEquals(title, home.toolbar.getTitle());
        assertNotNull(home.toolbar.getNavigationIcon());
        assertNull(home.toolbar.getMenu().findItem(Ids.menu_preferences));

        home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertNull(shown());
        assertNull(home.toolbar.getNavigationIcon());

        tapMenu(Ids.menu_preferences);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals("Settings", home.toolbar.getTitle());
        home.onBackPressed();
        assertNull(shown());

        tapMenu(Ids.help_guide);
        WebView page = ((WebViewController)shown()).wView;
        assertEquals("file:///android_asset/help/HowTo.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("User Guide", home.toolbar.getTitle());
        home.onBackPressed();
        shown();

        tapMenu(Ids.about_contact);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }
}
