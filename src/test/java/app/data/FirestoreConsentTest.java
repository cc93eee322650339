package app.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.welriria.R;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.drawable.Ids;
import app.plist.ObjectArray;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first-run consent to cloud storage. Goes through Settings, so it needs the app's prefs to be
 * the ones Settings writes: the first app of its JVM, so it stays alone in its class.
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreConsentTest {

    @Test
    public void leavingCloudStorageBeforeSigningInAsksWhereLogsGoAndUseFirestoreMovesThemThere() throws InterruptedException {
        Prefs.storeInt("pref_useCloud", 2);  // Cloud picked earlier, sign-in never finished
        String yesterday = TrackLogManager.fileNameFor(new Date(System.currentTimeMillis() - 86400000L));
        AppUtils.savePlist(yesterday, new ObjectArray(0));  // a log on the device
        IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(111, shadowOf(home).getNextStartedActivityForResult().requestCode);

        shadowOf(home).clickMenuItem(R.id.menu_preferences);
        shadowOf(getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        ArrayList<View> found = new ArrayList<>();
        settings.getListView().findViewsWithText(found, "Log Storage:  Cloud", View.FIND_VIEWS_WITH_TEXT);
        settings.getListView().findContainingItemView(found.get(0)).performClick();
        shadowOf(getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Move to this device", choices.getItemAtPosition(0));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        home.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Google Firestore Storage is Available",
                ((TextView) consent.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        FirebaseAuth.getInstance().currentUser = new FirebaseUser("skier-2");  // signs in when asked
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();     // "Use Firestore"
        for (int i = 0; i < 20; i++) {  // today's log is looked up on an AsyncTask thread
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(FirestoreManager.instance, TappedApp.dataStore);
        assertNotNull(FirestoreManager.instance.firestore.collection("users").document("skier-2").collection("logs")
                .document(yesterday).get().getResult().getData());
        assertEquals(2, Prefs.getIntValue("pref_useCloud"));
        assertEquals(true, Prefs.getFlag("cloudFirstRun"));
    }
}
