/*
 * Parses a downloaded configuration string as a plist. Only a non-null Dictionary result gets the
 * raw string and the current time in seconds saved to Prefs. Cast and parse exceptions are
 * printed, and load errors are ignored.
 */
package app.data;

import app.plist.Dictionary;
import app.plist.Value;

/**
 * Stores a downloaded configuration once it parses successfully.
 */
public final class ConfigurationCallback extends AsyncLoader.Callback {

    @Override
    public void onSuccess(Object obj) {
        try {
            String configStr = (String) obj;
            Dictionary result = (Dictionary) Value.parse(configStr.getBytes());
            if (result != null) {
                Prefs.setString("configurationDictionary", configStr);
                Prefs.setInt("configurationValidDate", (int) (System.currentTimeMillis() / 1000));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception ex) { }
}
