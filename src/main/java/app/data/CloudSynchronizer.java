/*
 * Reloads synced state on request. When the integer preference "pref_useCloud" is nonzero, its
 * value goes to the main activity's season configuration. When it is zero, the synchronizer marks
 * itself not ready and restores today's track log from the app files directory into the shared
 * LocationTracker. It then restarts the track clock and resumes logging if that is enabled.
 */
package app.data;

import com.welriria.app.TappedApp;

import app.plist.ObjectArray;
import app.plist.Value;

import java.util.Date;

public class CloudSynchronizer extends SyncStore {
    public static CloudSynchronizer instance = new CloudSynchronizer();

    @Override
    public void reload() {
        int useCloud = Prefs.getIntValue("pref_useCloud");
        if (useCloud != 0) {
            TappedApp.mainActivity.setSeasonConfig(useCloud);
        } else {
            ready = false;
            String name = TrackLogManager.fileNameFor(new Date());
            ObjectArray theLog = (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, name);
            if (theLog != null) {
                LocationTracker ts = LocationTracker.getInstance();
                ts.trackLog = theLog;
                ts.trackStart = new Date();
            }
            LocationTracker.getInstance().resumeLoggingIfEnabled();
        }
    }

    @Override
    public <X extends Value> X getItem(String key) {
        return null;
    }

    @Override
    public void setItem(Value item, String key) {
    }

    @Override
    public void removeItem(String key) {

    }
}
