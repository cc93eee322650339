/*
 * Holds an update time that starts at the epoch, and touch sets it back to the epoch.
 */
package app.data;

import com.welriria.app.TappedApp;

import java.util.Date;

public class TwitterState {
    static private final String keyUpdated = TappedApp.packageName + ".twitterUpdated";
    public static TwitterState instance = null;

    Date updated = new Date(0);
    public TwitterState() {
    }

    public void touch() {
        updated = new Date(0);
    }
}
