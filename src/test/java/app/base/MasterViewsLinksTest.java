package app.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.drawable.Ids;
import app.plist.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MasterViewsLinksTest {
    IconViewController home;

    Intent tap(String baseTitle) {
        int icon = 0;
        while (!baseTitle.equals(((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("baseTitle")))
            icon++;
        ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer));
        return shadowOf(home).getNextStartedActivity();
    }

    void answer(String title, int button) {
        AlertDialog prompt = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView)prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        prompt.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void linkIconsHandOffToMapsSmsAndOtherAppsOrTheirStorePage() {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        assertEquals("http://localhost:18088/lodging.html", tap("LodgingTitle").getDataString());
        assertEquals(TappedApp.resort.getDirectionsUrl(), tap("DirectionsTitle").getDataString());
        assertEquals("smsto:802-555-0147", tap("TransportTitle").getDataString());

        assertNull(tap("SocialMediaTitle"));
        answer("Missing App", DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=com.example.snowsocial", store.getDataString());

        ComponentName social = new ComponentName("com.example.snowsocial", "com.example.snowsocial.Main");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(social);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(social, launcher);
        assertNull(tap("SocialMediaTitle"));
        answer("Third Party App", DialogInterface.BUTTON_POSITIVE);
        assertEquals(social, shadowOf(home).getNextStartedActivity().getComponent());
    }
}
