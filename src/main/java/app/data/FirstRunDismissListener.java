/*
 * Handles declining the cloud first-run dialog. It sets cloudFirstRun, closes the dialog and calls
 * setSeasonConfig(0) without starting sign-in.
 */
package app.data;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

public class FirstRunDismissListener implements DialogInterface.OnClickListener {
    public FirstRunDismissListener(FirestoreManager manager) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.setFlag("cloudFirstRun", true);
        dialog.cancel();
        TappedApp.mainActivity.setSeasonConfig(0);
    }
}
