/*
 * Records that the first-run cloud prompt was answered, sets the app startup flag, closes the
 * dialog and reconnects the given DriveManager.
 */
package app.data;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

public class CloudAcceptListener implements DialogInterface.OnClickListener {
    public final DriveManager manager;

    public CloudAcceptListener(DriveManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        Prefs.setFlag("cloudFirstRun", true);
        TappedApp.startupFlag = true;
        dialog.cancel();
        DriveManager.reconnect(manager);
    }
}
