package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.detail.ContactDetailFragment;
import app.detail.MapFragment;
import app.detail.TableFragment;
import app.drawable.Ids;
import app.plist.Dictionary;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VillageScrollViewControllerTest {

    /** A finger tap on the map view; the map takes it as a single tap once the double-tap time is over. */
    static void tap(View view, PointF at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    IconViewController home;

    Object open(String controller) {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        int icon = 0;
        while (!((Dictionary) TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals(controller))
            icon++;
        ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    /** The row showing the text; rows take taps a second after the last. */
    static View row(TableFragment table, String text) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> found = new ArrayList<>();
        table.recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return table.recyclerView.findContainingItemView(found.get(0));
    }

    @Test
    public void aContactsRingOnTheVillageMapOpensThatContact() {
        VillageScrollViewController village = (VillageScrollViewController) open("VillageScrollViewController");
        assertTrue(village.showContacts);
        assertTrue(!village.paths[0].isEmpty());  // one ring per contact placed on the map

        tap(village.mapView, village.mapView.imageToViewPoint(300, 260));  // Contacts.plist: Guest Services {{300,260},..}

        ContactDetailFragment detail = (ContactDetailFragment) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals("Details", home.toolbar.getTitle().toString());
        assertNotNull(row(detail, "Guest Services"));
        assertNotNull(row(detail, "802-555-0100"));
    }

    @Test
    public void aContactsMapRowShowsItAloneOnTheVillageMap() {
        TableFragment contacts = (TableFragment) open("ContactViewController");
        row(contacts, "Guest Services").performClick();
        shadowOf(getMainLooper()).idle();
        row((TableFragment) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer), "See location on map").performClick();
        shadowOf(getMainLooper()).idle();

        VillageScrollViewController village = (VillageScrollViewController) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals("Guest Services", home.toolbar.getTitle().toString());
        assertEquals(1, village.calloutLists[0].size());  // its callout alone
        assertEquals("Guest Services", ((Dictionary) village.calloutLists[0].get(0).get(MapFragment.kLocatableDictionary)).getString("name"));
    }
}
