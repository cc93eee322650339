package app.data;

import com.welriria.app.TappedApp;

import e.f.a.a.n.c_2;
import e.f.a.a.n.g_2;

/**
 * Runs when Drive sign-out completes and switches the app back to local storage.
 */
public class DriveSignOutListener implements c_2<Void> {
    public final DriveManager2 driveManager;

    public DriveSignOutListener(DriveManager2 driveManager) { this.driveManager = driveManager; }

    @Override
    public void a(g_2<Void> task) {
        driveManager.account = null;
        // Clearing ready lets the next listing choose between upload and load again.
        driveManager.ready = false;
        TappedApp.mainActivity.setSeasonConfig(0);
    }
}
