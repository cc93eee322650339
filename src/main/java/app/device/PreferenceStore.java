package app.device;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore implements SharedPreferenceStore {
    public SharedPreferences preferences;


    public PreferenceStore(Context context) {
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        preferences = context.getSharedPreferences("com.briroto.android.v2.preferences", 0);
    }


    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }


    /**
     * commit() writes synchronously and blocks the caller until the value is stored.
     */
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
