/*
 * Marks the first-run cloud prompt as answered, closes the dialog and applies season configuration
 * 0 on the main activity.
 */
package app.data;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

public class CloudDeclineListener implements DialogInterface.OnClickListener {
    public CloudDeclineListener(DriveManager manager) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        Prefs.setFlag("cloudFirstRun", true);
        dialog.cancel();
        TappedApp.mainActivity.setSeasonConfig(0);
    }
}
