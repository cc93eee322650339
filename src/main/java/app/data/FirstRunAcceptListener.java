/*
 * Handles acceptance of the cloud first-run dialog. It sets the cloudFirstRun flag and the app's
 * startupFlag, closes the dialog and starts sign-in for the owning FirestoreManager.
 */
package app.data;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

public class FirstRunAcceptListener implements DialogInterface.OnClickListener {
    public final FirestoreManager owner;

    public FirstRunAcceptListener(FirestoreManager manager) {
        this.owner = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.setFlag("cloudFirstRun", true);
        TappedApp.startupFlag = true;
        dialog.cancel();
        FirestoreManager.startSignIn(this.owner);
    }
}
