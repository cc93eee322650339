/*
 * Runs when a Drive sign-out completes. It clears the manager's account and ready flag, then calls
 * setSeasonConfig(0) on the main activity.
 */
package app.data;

import com.welriria.app.TappedApp;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class DriveSignOutListener implements OnCompleteListener<Void> {
    public final DriveManager2 driveManager;

    public DriveSignOutListener(DriveManager2 driveManager) { this.driveManager = driveManager; }

    @Override
    public void onComplete(Task<Void> task) {
        driveManager.account = null;
        driveManager.ready = false;
        TappedApp.mainActivity.setSeasonConfig(0);
    }
}
