package app.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.detail.TableFragment;
import app.drawable.Ids;
import app.map.PackedLocation;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Log storage in the cloud (pref_useCloud 2, chosen in an earlier session), on the Firestore replacement and the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FirestoreManagerTest {
    IconViewController home;

    @Before
    public void cloudStorageChosen() {
        Prefs.storeInt("pref_useCloud", 2);
        TappedApp.dataStore = null;        // a new process has no store and no tracker yet
        LocationTracker.instance = null;   // (statics outlive the test's app)
    }

    @After
    public void backToTheDevice() {  // the app's prefs and the stand-ins outlive this test's app
        Prefs.storeInt("pref_useCloud", 0);
        FirebaseAuth.getInstance().signOut();
        TappedApp.dataStore = null;
    }

    static DocumentReference todaysLog(String user) {
        return FirestoreManager.instance.firestore.collection("users").document(user).collection("logs")
                .document(TrackLogManager.fileNameFor(new Date()));
    }

    /** One run down the mountain, logged an hour ago: 12 GPS fixes. */
    static ObjectArray oneRun() {
        ObjectArray points = new ObjectArray(12);
        for (int i = 0; i < 12; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(44.1385 - i * 0.0005);
            fix.setLongitude(-72.9085 + i * 0.0005);
            fix.setAltitude(1100 - i * 15);
            fix.setTime(System.currentTimeMillis() - 3600000 + i * 5000);
            points.items.add(new PackedLocation(fix));
        }
        return points;
    }

    void launch() {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aSkierWhoSignsInHasTheLogMovedToTheCloudListedFromThereAndDeletedThere() throws Exception {
        AppUtils.savePlist(TrackLogManager.fileNameFor(new Date()), oneRun());  // a day's log on the device
        TappedApp.startupFlag = true;      // as Settings leaves it when Cloud is chosen
        launch();
        assertEquals(FirestoreManager.instance, TappedApp.dataStore);
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, AuthUI.signInScreen());
        shadowOf(getMainLooper()).idle();
        String user = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotNull(todaysLog(user).get().getResult().getData());

        int icon = 0;
        while (!((Dictionary) TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("TrackViewController"))
            icon++;
        ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        for (int i = 0; i < 20; i++) {  // logs are read on AsyncTask threads
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        TableFragment tracks = (TableFragment) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        ArrayList<View> found = new ArrayList<>();
        tracks.recyclerView.findViewsWithText(found, "Today:  1 run", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(12, LocationTracker.getInstance().trackLog.size());  // today's log goes on from there

        tracks.recyclerView.findContainingItemView(found.get(0)).performLongClick();
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(todaysLog(user).get().getResult().getData());
    }

    @Test
    public void aSignInThatIsCancelledKeepsTheLogsOnTheDevice() {
        FirebaseAuth.getInstance().signOut();
        launch();
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(111, signIn.requestCode);

        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to Use Google Firestore",
                ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(CloudSynchronizer.instance, TappedApp.dataStore);
        assertEquals(0, Prefs.getIntValue("pref_useCloud"));
        assertNull(shadowOf(home).getNextStartedActivityForResult());  // not asked again
    }
}
