package app.detail;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.data.Prefs;
import app.drawable.Ids;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    IconViewController home;

    SettingsFragment settings() {
        shadowOf(getMainLooper()).idle();
        return (SettingsFragment)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    void choose(String key, String value) {
        ListPreference pref = settings().findPreference(key);
        pref.performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(((AlertDialog)ShadowDialog.getLatestDialog()).getListView()).performItemClick(pref.findIndexOfValue(value));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void unitsRefreshIntervalAndSeasonChosenInSettingsApply() {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        home.toolbar.getMenu().performIdentifierAction(Ids.menu_preferences, 0);
        assertEquals("2 mph", AppUtils.formatSpeed(3.2f, true));  // a GPS speed, imperial by default
        choose("pref_units", "1");
        assertEquals("Units:  Metric (m, °C)", settings().findPreference("pref_units").getTitle().toString());

        settings().findPreference("pref_refresh").performClick();
        settings().findPreference("pref_refreshLifts").performClick();
        TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
        TimePicker wheel = picker.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        wheel.setMinute(11);  // one notch up from the 10 min default steps to 15
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(15 * 60000L, Prefs.getRefreshInterval("pref_refreshLifts"));
        assertEquals("15 min", settings().findPreference("pref_refreshLifts").getSummary().toString());
        home.onBackPressed();

        choose("pref_season", "1");
        home.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(AppUtils.unitsPreference);
        assertEquals("3 km/h", AppUtils.formatSpeed(3.2f, true));
        assertTrue(TappedApp.resort.summer);
        assertNotSame(home, TappedApp.mainActivity);
        ViewGroup grid = TappedApp.mainActivity.findViewById(Ids.iconView);
        Dictionary summerViews = (Dictionary)AppUtils.loadPlist(null, "MasterViews_summer");
        assertEquals(((ObjectArray)summerViews.get("viewItems")).size(), grid.getChildCount());
    }
}
