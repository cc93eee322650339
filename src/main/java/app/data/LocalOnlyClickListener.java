/*
 * Handles the "Local Only" choice: it records cloudFirstRun so reload stops asking, closes the
 * dialog and applies setSeasonConfig(0).
 */
package app.data;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

public class LocalOnlyClickListener implements DialogInterface.OnClickListener {
    public LocalOnlyClickListener(DriveManager2 dm) {}

    @Override
    public void onClick(DialogInterface dialog, int i) {
        Prefs.setFlag("cloudFirstRun", true);
            dialog.cancel();
            TappedApp.mainActivity.setSeasonConfig(0);
    }
}
