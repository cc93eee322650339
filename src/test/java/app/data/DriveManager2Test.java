package app.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Log storage on Google Drive (pref_useCloud 1, chosen in an earlier session). Sign-in is a stand-in
 * that signs nobody in, so the job ends at the sign-in request and its fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveManager2Test {

    @After
    public void backToTheDevice() {  // the app's prefs outlive this test's app
        Prefs.storeInt("pref_useCloud", 0);
        TappedApp.dataStore = null;
    }

    @Test
    public void driveStorageAsksForSignInAndKeepsTheLogsOnTheDeviceWithout() {
        Prefs.storeInt("pref_useCloud", 1);
        TappedApp.dataStore = null;        // a new process has no store yet (statics outlive the test's app)
        IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(DriveManager2.shared, TappedApp.dataStore);
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(103, signIn.requestCode);

        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to Connect with Google Drive",
                ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(CloudSynchronizer.instance, TappedApp.dataStore);
        assertEquals(0, Prefs.getIntValue("pref_useCloud"));
        assertNull(shadowOf(home).getNextStartedActivityForResult());  // not asked again
    }
}
