/*
 * Keeps string key/value pairs in one private SharedPreferences file, opened with mode 0. The
 * permanent flag is ignored in every method.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore2
	implements SmsProvider
{
	public PreferenceStore2(Context context) {
		preferences = context.getSharedPreferences("com.briroto.android.v2.keychain", 0);
	}

	/**
	 * commit() writes synchronously, but its result is ignored, so this always returns true.
	 */
	@Override
	public boolean putString(String key, String value, boolean permanent)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
		return true;
	}

	@Override
	public boolean remove(String key, boolean permanent)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
		return true;
	}

	@Override
	public String getString(String key, boolean permanent)
	{
		// Returns null for a missing key.
		return preferences.getString(key, null);
	}

	public SharedPreferences preferences;
}
