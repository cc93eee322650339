package app.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.services.drive.model.File;
import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.detail.TableFragment;
import app.drawable.Ids;
import app.plist.Dictionary;

import drive.DriveServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Log storage on Google Drive (pref_useCloud 1), on the Drive replacement server and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DriveManager2Test {

    @After
    public void backToTheDevice() {  // the app's prefs, the store and the stand-in outlive this test's app
        Prefs.storeInt("pref_useCloud", 0);
        TappedApp.dataStore = null;
        GoogleSignIn.lastSignedInAccount = null;
        DriveManager2.shared.account = null;
        DriveManager2.shared.ready = false;
    }

    static IconViewController launchWithDriveChosen() {
        Prefs.storeInt("pref_useCloud", 1);
        TappedApp.dataStore = null;        // a new process has no store yet (statics outlive the test's app)
        IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(DriveManager2.shared, TappedApp.dataStore);
        return home;
    }

    static void settle() throws InterruptedException {  // Drive calls run on the store's executor
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static List<File> filesOnDrive() throws Exception {
        return DriveManager2.shared.driveService.files().list().execute().getFiles();
    }

    @Test
    public void aSignedInSkiersLogGoesToDriveIsListedFromThereAndDeletedThere() throws Exception {
        HttpServer drive = DriveServer.start(DriveServer.PORT);
        try {
            String today = TrackLogManager.fileNameFor(new Date());
            AppUtils.savePlist(today, FirestoreManagerTest.oneRun());  // a day's log on the device
            TappedApp.startupFlag = true;      // as Settings leaves it when Google Drive is chosen
            IconViewController home = launchWithDriveChosen();
            ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
            shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.signInScreen(home));
            settle();
            assertEquals(today, filesOnDrive().get(0).getName());
            assertEquals(1, Prefs.getIntValue("pref_useCloud"));

            int icon = 0;
            while (!((Dictionary) TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("TrackViewController"))
                icon++;
            ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
            settle();
            TableFragment tracks = (TableFragment) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
            ArrayList<View> found = new ArrayList<>();
            tracks.recyclerView.findViewsWithText(found, "Today:  1 run", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());

            tracks.recyclerView.findContainingItemView(found.get(0)).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(filesOnDrive().isEmpty());
        } finally {
            drive.stop(0);
        }
    }

    @Test
    public void driveStorageAsksForSignInAndKeepsTheLogsOnTheDeviceWithout() {
        IconViewController home = launchWithDriveChosen();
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
