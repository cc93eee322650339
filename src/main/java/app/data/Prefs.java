/*
 * Wraps the default SharedPreferences with typed getters and setters that supply per-key defaults.
 * Keys are stored under different types: some integers as strings (isEnabled, getIntValue,
 * storeInt), others as real ints (getIntPref, setInt), refresh intervals as longs in milliseconds,
 * and Value objects as XML text. A getter must match the type its key was written with, since
 * SharedPreferences throws ClassCastException on a mismatch. resetPrefs removes every key outside
 * a fixed keep-list and deletes three cached plists.
 */
package app.data;

import app.plist.Value;
import android.content.Context;
import android.content.SharedPreferences;

import com.welriria.app.TappedApp;

import androidx.preference.PreferenceManager;

import app.drawable.XmlIds;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Prefs {
    /**
     * Initialized on first use of the class, so TappedApp.appContext must already be set by then.
     */
    public static final SharedPreferences prefs;

    static {
        prefs = PreferenceManager.getDefaultSharedPreferences(TappedApp.appContext);
    }

    public static void applyDefaults(Context context) {
        // With readAgain true both XML files are read on every call; Android only writes defaults
        // for keys that have no value yet.
        PreferenceManager.setDefaultValues(context, XmlIds.preferences_main, true);
        PreferenceManager.setDefaultValues(context, XmlIds.preferences_refresh, true);
        // A missing prefsPatchLevel reads as 0, so a fresh install is raised to level 1.
        if (Prefs.getIntPref("prefsPatchLevel") < 1) {
            Prefs.setInt("prefsPatchLevel", 1);
        }
    }

    public static boolean isEnabled(String key) {
        // A missing key reads as "0" and so false; a stored value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(prefs.getString(key, "0")) != 0;
    }


    public static int getIntPref(String key) {
        int defaultValue = 0;
        if (key.equals("replayRate")) {
            defaultValue = 2;
        } else if (key.equals("seasonYear")) {
            defaultValue = 1;
        }
        return prefs.getInt(key, defaultValue);
    }

    public static int getIntValue(String key) {
        return Integer.parseInt(prefs.getString(key, "0"));
    }

    public static long getRefreshInterval(String key) {
        // The checks are plain ifs but the keys differ, so at most one default applies and unknown
        // keys keep one hour. Example: an unset pref_refreshPhotos returns 12 × 3,600,000 =
        // 43,200,000 ms.
        long defaultValue = 3600000; // 1 hour in ms
        if (key.equals("pref_refreshConditions")) {
            defaultValue = ConditionsManager.refreshInterval;
        }
        if (key.equals("pref_refreshLifts")) {
            defaultValue = 600000; // 10 minutes
        }
        if (key.equals("pref_refreshEvents")) {
            defaultValue = 3600000; // 1 hour
        }
        if (key.equals("pref_refreshDeals")) {
            defaultValue = 3600000; // 1 hour
        }
        if (key.equals("pref_refreshPhotos")) {
            defaultValue = 12 * 3600000; // 12 hours
        }
        if (key.equals("pref_refreshTrails")) {
            defaultValue = TrailStatus.refreshInterval;
        }
        if (key.equals("pref_refreshCams")) {
            defaultValue = 15 * 60000; // 15 minutes
        }
        return prefs.getLong(key, defaultValue);
    }

    // Returns null when the stored text cannot be parsed.
    public static Value getJsonValue(String key) {
        Value result = null;
        // Any exception, from parsing or from a key stored under another type, is swallowed and
        // leaves the result null.
        try {
            String js = Prefs.getString(key);
            result = Value.parse(js.getBytes());
        } catch (Exception e) {
        }
        return result;
    }

    public static String getString(String key) {
        String defaultValue = "";
        return prefs.getString(key, defaultValue);
    }

    public static void storeInt(String key, int value) {
        // Stores the number as text, so it must be read back with getIntValue or isEnabled, not
        // getIntPref.
        prefs.edit().putString(key, Integer.toString(value)).apply();
    }

    public static void resetPrefs() {
        List<String> keepStrings = Arrays.asList("versionNumber",
                "prefsPatchLevel", "pref_season", "pref_units", "pref_suspend", "pref_analytics", "pref_stoplogs",
                "cloudFirstRun", "pref_useCloud",
                "configurationDictionary", "configurationValidDate", "gProfile",
                "updateCheckDate", "didRate", "declinedToRate", "pref_notifications", "localPushOK",
                "providedEmail", "forbidGoogleDrive", "identifier", "noticeDisplayDate");

        Map<String, ?> prefsMap = prefs.getAll();
        for (String key : prefsMap.keySet()) {
            // Every key outside the keep-list is removed, each with its own apply.
            if (!keepStrings.contains(key)) {
                prefs.edit().remove(key).apply();
            }
        }

        AppUtils.deleteCachedFile("CamsList.plist");
        AppUtils.deleteCachedFile("ContactsRoot.plist");
        AppUtils.deleteCachedFile("Golf.plist");
        // Seconds since the epoch, cast to int.
        Prefs.setInt("seasonCheckDate", (int) (System.currentTimeMillis() / 1000));
        // Dated three days, 259,200 seconds, before now.
        Prefs.setInt("reviewCheckDate", (int) (System.currentTimeMillis() / 1000) - (3 * 3600 * 24));
    }

    public static void setRefreshInterval(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        // A negative value asks for the key's default. Example:
        // setRefreshInterval("pref_refreshCams", -1) stores 900,000 ms.
        if (value < 0) {
            // Keys without a default keep the given value.
            long defaultValue = value;
            if (key.equals("pref_refreshConditions")) {
                defaultValue = ConditionsManager.refreshInterval;
            }
            if (key.equals("pref_refreshLifts")) {
                defaultValue = 600000; // 10 minutes
            }
            if (key.equals("pref_refreshEvents")) {
                defaultValue = 3600000; // 1 hour in ms
            }
            if (key.equals("pref_refreshDeals")) {
                defaultValue = 3600000; // 1 hour
            }
            if (key.equals("pref_refreshPhotos")) {
                defaultValue = 12 * 3600000; // 12 hours
            }
            if (key.equals("pref_refreshTrails")) {
                defaultValue = TrailStatus.refreshInterval;
            }
            if (key.equals("pref_refreshCams")) {
                defaultValue = 15 * 60000; // 15 minutes
            }
            if (key.equals("pref_refershActivities")) {
                defaultValue = 3600000; // 1 hour
            }
            value = defaultValue;
        }
        editor.putLong(key, value);
        editor.apply();
    }

    public static boolean getFlag(String key) {
        // Only showClosed, showGroomed and showContacts default to true; any other missing flag
        // reads false.
        boolean defaultValue = false;
        if (key.equals("showClosed")) {
            defaultValue = true;
        } else if (key.equals("showGroomed")) {
            defaultValue = true;
        } else if (key.equals("showContacts")) {
            defaultValue = true;
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void setJsonValue(String key,
            Value value) {
        // Stored as XML text, which getJsonValue turns back into a Value with Value.parse.
        Prefs.setString(key, value.toXml());
    }

}
