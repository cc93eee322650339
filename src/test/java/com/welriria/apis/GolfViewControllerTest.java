package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.detail.CourseMapFragment;
import app.detail.HoleFragment;
import app.detail.HoleMapFragment;
import app.detail.TableFragment;
import app.drawable.Ids;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class GolfViewControllerTest {
    IconViewController home;
    org.robolectric.android.controller.ActivityController<IconViewController> activity;

    @Before
    public void openGolf() {
        activity = Robolectric.buildActivity(IconViewController.class).setup();
        home = activity.get();
        int icon = 0;
        while (!((Dictionary) TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("GolfViewController"))
            icon++;
        ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        shadowOf(getMainLooper()).idle();
    }

    Object shown() {
        return home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    /** The row showing the text; rows take taps a second after the last. */
    View row(String text) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TableFragment table = (TableFragment) shown();
        ArrayList<View> found = new ArrayList<>();
        table.recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return table.recyclerView.findContainingItemView(found.get(0));
    }

    String totals() {
        View totals = row("Total:");
        return ((TextView) totals.findViewById(Ids.v1)).getText() + " " + ((TextView) totals.findViewById(Ids.v3)).getText();
    }

    static Dictionary savedHole(int index) {
        return (Dictionary) ((ObjectArray) ((Dictionary) AppUtils.loadPlist(TappedApp.filesDir, "Golf")).get("holes")).get(index);
    }

    /** Hole 2's Strokes row opens the score dialog. */
    void openHole2sScores() {
        row("Hole 2").performClick();
        shadowOf(getMainLooper()).idle();
        row("Strokes").performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aHolesStrokesAreTotalledKeptAndClearedOnRequest() {
        openHole2sScores();
        GridView scores = ShadowDialog.getLatestDialog().findViewById(Ids.gridView);
        scores.getChildAt(3).performClick();  // " 4 "
        shadowOf(getMainLooper()).idle();
        assertEquals("4", ((TextView) row("Strokes").findViewById(Ids.textDetail)).getText().toString());
        assertEquals(4, savedHole(1).getInt("strokeCount"));

        home.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("4 4", totals());  // Out, Total

        row("Total:").performClick();
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("0 0", totals());
        assertNull(savedHole(1).get("strokeCount"));
    }

    @Test
    public void aScoreButtonReusedForAnotherScoreShowsAndStoresThatScore() {
        openHole2sScores();
        GridView scores = ShadowDialog.getLatestDialog().findViewById(Ids.gridView);
        Button reused = (Button) scores.getAdapter().getView(12, scores.getChildAt(0), scores);  // a scrolled grid hands " 1 " to 13
        assertEquals(" 13 ", reused.getText().toString());
        reused.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(13, savedHole(1).getInt("strokeCount"));
    }

    @Test
    public void aScoreTappedAfterTheScreenTurnsIsStored() {
        openHole2sScores();
        home = activity.recreate().get();  // a rotation with the score dialog open
        shadowOf(getMainLooper()).idle();
        GridView scores = ShadowDialog.getLatestDialog().findViewById(Ids.gridView);
        scores.getChildAt(4).performClick();  // " 5 "
        shadowOf(getMainLooper()).idle();
        assertEquals(5, savedHole(1).getInt("strokeCount"));
    }

    @Test
    public void aHoleTappedOnTheCourseMapOpensThatHole() {
        row("Course Map").performClick();
        shadowOf(getMainLooper()).idle();
        CourseMapFragment course = (CourseMapFragment) shown();
        VillageScrollViewControllerTest.tap(course.mapView, course.mapView.imageToViewPoint(200, 60));  // Golf.plist: hole 3

        assertEquals(HoleFragment.class, shown().getClass());
        assertEquals("Hole 3", home.toolbar.getTitle().toString());
        assertEquals("520", ((TextView) row("Blue Tees").findViewById(Ids.v1)).getText().toString());

        row("Map").performClick();
        shadowOf(getMainLooper()).idle();
        HoleMapFragment map = (HoleMapFragment) shown();
        assertEquals(300, map.imageView.getDrawable().getIntrinsicWidth());  // the hole3 drawable
        assertEquals(0xFF2E7D32, map.getArguments().getInt("backgroundColor"));  // Golf.plist holeBackgroundColor
    }
}
