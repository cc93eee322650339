/*
 * Handles the "Use Google Drive" choice: it records cloudFirstRun, sets startupFlag so the first
 * listing uploads local logs, closes the dialog and starts sign-in.
 */
package app.data;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

public class UseDriveClickListener implements DialogInterface.OnClickListener {
    public final DriveManager2 driveManager;

    public UseDriveClickListener(DriveManager2 dm) { driveManager = dm;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.setFlag("cloudFirstRun", true);
        TappedApp.startupFlag = true;
        dialog.cancel();
        DriveManager2.launchSignIn(driveManager);
    }
}
