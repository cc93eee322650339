package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Patterns;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.welriria.app.TappedApp;

import app.plist.Dictionary;
import app.plist.DictionaryText;
import app.plist.ObjectArray;
import app.plist.Value;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's shared helpers: plist files (bundled ones are assets named "<name>.plist"), text
 * and number formatting, geometry read from plist text, dates, intents and alerts.
 */
public class AppUtils {
    /** Held by the backup agent so that backup and restore don't interleave with file writes. */
    public static final Object lock = new Object();
    /** Shared scratch calendar; callers set the fields they need. */
    public static final Calendar calendar = Calendar.getInstance();
    /** Date and time as shown in titles; ResortMap sets the resort's time zone on it. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, h:mm a");
    /** The pref_units setting: true shows metric units, false imperial, whatever the value's own. */
    public static boolean unitsPreference;
    /** The style element put before page text (rtmain) and before table cell text (webcell). */
    public static String mainStyle = "";
    public static String cellStyle = "";

    private static final Pattern numberPattern = Pattern.compile("(?<![\\d.])-?\\d*\\.?\\d+");
    private static final String[] refreshKeys = { "pref_refreshConditions", "pref_refreshLifts",
            "pref_refreshEvents", "pref_refreshDeals", "pref_refreshPhotos", "pref_refreshTrails",
            "pref_refreshCams" };

    // plist files

    /**
     * Reads a plist from dir, or the bundled asset when dir is null. A name without an extension
     * gets ".plist". Returns null when the file is missing or does not parse.
     */
    public static Value loadPlist(File dir, String name) {
        if (name.indexOf('.') < 0) name += ".plist";
        try {
            if (dir == null) {
                try (InputStream in = TappedApp.appContext.getAssets().open(name)) {
                    return Value.parse(in);
                }
            }
            File file = new File(dir, name);
            return file.exists() ? Value.parse(file) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes value as a binary plist into filesDir; a name without an extension gets ".plist". */
    public static void savePlist(String name, Value value) {
        if (name.indexOf('.') < 0) name += ".plist";
        synchronized (lock) {
            try (OutputStream out = new FileOutputStream(new File(TappedApp.filesDir, name))) {
                out.write(value.toBinary());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteCachedFile(String name) {
        new File(TappedApp.filesDir, name).delete();
    }

    /** Parses plist text; null when it does not parse. */
    public static Value parsePlist(String text) {
        try {
            return Value.parse(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Converts JSON text into plist values: objects become dictionaries, arrays object arrays. */
    public static Value parseJson(String text) {
        try {
            return jsonValue(new JSONTokener(text).nextValue());
        } catch (Exception e) {
            return null;
        }
    }

    private static Value jsonValue(Object json) throws Exception {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ObjectArray list = new ObjectArray(array.length());
            for (int i = 0; i < array.length(); i++) {
                Value item = jsonValue(array.get(i));
                if (item != null) list.items.add(item);
            }
            return list;
        }
        Dictionary dict = new Dictionary();
        if (!(json instanceof JSONObject)) {
            // put wraps a string, number or boolean; JSON null gives no value
            dict.put("", json);
            return dict.get("");
        }
        JSONObject object = (JSONObject) json;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Value item = jsonValue(object.get(key));
            if (item != null) dict.map.put(key, item);
        }
        return dict;
    }

    public static boolean isJson(String text) {
        String t = text.trim();
        return t.startsWith("{") || t.startsWith("[");
    }

    public static byte[] toBytes(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static Object fromBytes(byte[] bytes) {
        if (bytes == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the track log of that day is stored in dir (filesDir when null). */
    public static boolean logFileExists(File dir, Date date) {
        return new File(dir != null ? dir : TappedApp.filesDir, TrackLogManager.fileNameFor(date)).exists();
    }

    // assets, raw resources and shared files

    public static String readAsset(String name) {
        try (InputStream in = TappedApp.appContext.getAssets().open(name)) {
            return readStream(in);
        } catch (IOException e) {
            return "";
        }
    }

    /** The text of a raw resource, e.g. a style sheet. */
    public static String loadStyle(int rawId) {
        try (InputStream in = TappedApp.appContext.getResources().openRawResource(rawId)) {
            return readStream(in);
        } catch (Exception e) {
            return "";
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        return out.toString("UTF-8");
    }

    /** Writes text to a file in the cache directory and returns its content URI for sharing. */
    public static Uri createFileUri(String name, String text) {
        File file = new File(TappedApp.appContext.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
            return FileProvider.getUriForFile(TappedApp.appContext, TappedApp.packageName, file);
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies the asset folder/name to the cache directory as fileName and returns its content URI. */
    public static Uri getFileUri(String folder, String name, String fileName) {
        File file = new File(TappedApp.appContext.getCacheDir(), fileName);
        try (InputStream in = TappedApp.appContext.getAssets().open(folder + "/" + name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            return FileProvider.getUriForFile(TappedApp.appContext, TappedApp.packageName, file);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveBitmap(String name, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(new File(TappedApp.filesDir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadBitmap(String name) {
        return BitmapFactory.decodeFile(new File(TappedApp.filesDir, name + ".png").getPath());
    }

    // text

    /** Index of the first match of the regular expression, or -1. */
    public static int indexOfPattern(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.start() : -1;
    }

    public static String extractMatch(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group() : null;
    }

    /** The text before marker, or all of it. */
    public static String truncateAt(String text, String marker) {
        int end = text.indexOf(marker);
        return end >= 0 ? text.substring(0, end) : text;
    }

    /** Splits "12/40", "12 of 40" or "-3 to 5" into its two parts; null gives no parts. */
    public static String[] splitPair(String text) {
        if (text == null) return new String[0];
        return text.trim().split("\\s*(/|\\bof\\b|\\bto\\b)\\s*");
    }

    /** Removes markup, decodes entities and folds runs of white space. */
    public static String stripHtml(String text) {
        return cleanText(text.replaceAll("<[^>]*>", " "));
    }

    public static String cleanText(String text) {
        if (text == null) return null;
        return text.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /** The number in a value such as "23°F" or " 12 in", as text. */
    public static String cleanValue(String text) {
        String number = extractMatch(numberPattern.pattern(), text);
        return number != null ? number : text.trim();
    }

    public static String orEmpty(String text) {
        return text != null ? text : "";
    }

    /** Case-insensitive search of query in text. */
    public static boolean matches(String text, String query) {
        return text != null && text.toLowerCase().contains(query.trim().toLowerCase());
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    // numbers and geometry

    /** The leading integer of text; 0 when there is none. */
    public static int parseInt(String text) {
        String number = text != null ? extractMatch("^\\s*-?\\d+", text) : null;
        return number != null ? Integer.parseInt(number.trim()) : 0;
    }

    /** Every number in text: "16-32 km/h" gives 16 and 32, "{-5, 10}" gives -5 and 10. */
    public static float[] parseFloats(String text) {
        ArrayList<Float> values = new ArrayList<>();
        Matcher m = numberPattern.matcher(text);
        while (m.find()) values.add(Float.parseFloat(m.group()));
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    /** "#RRGGBB", "#AARRGGBB", or red, green, blue (and alpha) from 0 to 255. */
    public static int parseColor(String text) {
        if (text == null) return 0;
        if (text.trim().startsWith("#")) return Color.parseColor(text.trim());
        float[] c = parseFloats(text);
        return Color.argb(c.length > 3 ? (int) c[3] : 255, (int) c[0], (int) c[1], (int) c[2]);
    }

    /** A point written "{x, y}" or "x,y", as text or a text value; null for null. */
    public static PointF parsePoint(Object value) {
        if (value == null) return null;
        float[] f = parseFloats(value.toString());
        return new PointF(f[0], f[1]);
    }

    public static Value fromPointF(PointF point) {
        return new DictionaryText(String.format("{%s, %s}", point.x, point.y));
    }

    /** A rectangle written "{{x, y}, {width, height}}"; null for null. */
    public static RectF toRectF(Object value) {
        if (value == null) return null;
        float[] f = parseFloats(value.toString());
        return new RectF(f[0], f[1], f[0] + f[2], f[1] + f[3]);
    }

    /** Distance from point to the segment from start to end. */
    public static double distanceToSegment(PointF start, PointF end, PointF point) {
        double dx = end.x - start.x, dy = end.y - start.y;
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : ((point.x - start.x) * dx + (point.y - start.y) * dy) / length;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(point.x - (start.x + t * dx), point.y - (start.y + t * dy));
    }

    // units: the flag says whether the value is metric; pref_units picks the system it is shown in

    private static String format(double value, boolean metric, double toImperial, String pattern,
            String metricUnit, String imperialUnit) {
        boolean showMetric = unitsPreference;
        if (showMetric != metric) value = metric ? value * toImperial : value / toImperial;
        return String.format(pattern, value, showMetric ? metricUnit : imperialUnit);
    }

    /** Kilometres or miles. */
    public static String formatDistance(float value, boolean metric) {
        return format(value, metric, 0.621371, "%.1f %s", "km", "mi");
    }

    /** Metres or feet. */
    public static String formatHeight(float value, boolean metric) {
        return format(value, metric, 3.28084, "%.0f %s", "m", "ft");
    }

    /** Kilometres or miles an hour. */
    public static String formatSpeed(float value, boolean metric) {
        return format(value, metric, 0.621371, "%.0f %s", "km/h", "mph");
    }

    /** Snow depths: centimetres or inches. */
    public static String formatNumber(float value, boolean metric) {
        return format(value, metric, 0.393701, "%.0f %s", "cm", "in");
    }

    /** A count written with decimals, e.g. "11.0", as a whole number. */
    public static String formatNumber(String text) {
        float[] f = parseFloats(text);
        return f.length > 0 ? String.valueOf(Math.round(f[0])) : text;
    }

    public static String formatTemperature(String text, boolean metric) {
        float[] f = parseFloats(text);
        if (f.length == 0) return text;
        boolean showMetric = unitsPreference;
        double t = f[0];
        if (showMetric != metric) t = metric ? t * 9 / 5 + 32 : (t - 32) * 5 / 9;
        return String.format("%.0f°%s", t, showMetric ? "C" : "F");
    }

    /** Seconds as "h:mm:ss", or "m:ss" under an hour. */
    public static String formatDuration(double seconds) {
        long s = Math.round(seconds);
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    public static String formatMinutes(String minutes) {
        return minutes != null ? minutes + " min" : "";
    }

    // dates

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /** A title with the time it was last updated. */
    public static String formatTitle(Date date, String title) {
        return String.format("%s (%s)", title, formatDate(date));
    }

    /** True when both dates fall on the same day; a null first date means today, a null second none. */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        if (first != null) a.setTime(first);
        if (second == null) return false;
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Minutes since midnight. */
    public static int toMinutes(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** A UTC date-and-time read as the same wall-clock time in the local zone. */
    public static Date convertDate(Date date) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    /** Stores value (ms), or each default when value is not positive, for the feeds not yet set. */
    public static void setRefreshInterval(int value) {
        for (String key : refreshKeys) {
            if (!Prefs.prefs.contains(key)) Prefs.setRefreshInterval(key, value > 0 ? value : -1);
        }
    }

    // intents and alerts

    public static Intent dialIntent(Value number) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.toString())));
    }

    public static Intent smsIntent(Value number) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number.toString())));
    }

    /**
     * Dials number, or the contact's "number" when it is null; with confirm the user is asked
     * first. keys are the contact fields the caller shows.
     */
    public static void dial(Activity activity, String number, boolean confirm, Dictionary contact,
            ArrayList<String> keys) {
        startContactIntent(activity, dialIntent(number != null ? new DictionaryText(number) : contact.get("number")),
                confirm, "Call " + orEmpty(contact.getString("name")) + "?");
    }

    public static void sendSms(Activity activity, String number, boolean confirm, Dictionary contact,
            ArrayList<String> keys) {
        startContactIntent(activity, smsIntent(number != null ? new DictionaryText(number) : contact.get("sms")),
                confirm, "Send a message to " + orEmpty(contact.getString("name")) + "?");
    }

    private static void startContactIntent(Activity activity, Intent intent, boolean confirm, String question) {
        if (!confirm) {
            activity.startActivity(intent);
            return;
        }
        new AlertDialog.Builder(activity).setMessage(question)
                .setPositiveButton("OK", (dialog, which) -> activity.startActivity(intent))
                .setNegativeButton("Cancel", null).show();
    }

    /** A short message; without an activity it shows over the app. */
    public static void showMessage(Context activity, String message) {
        Toast.makeText(activity != null ? activity : TappedApp.appContext, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(Activity activity, int icon, String title, String message) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message).setPositiveButton("OK", null);
        if (icon != 0) builder.setIcon(icon);
        builder.show();
    }

    /**
     * Shows the alert's "title" and "message" at most once per "interval" seconds (a day when
     * absent); a null alert shows nothing.
     */
    public static void showPeriodicAlert(Activity activity, Dictionary alert) {
        if (alert == null || alert.getString("message") == null) return;
        String key = "periodicAlert" + alert.getString("message").hashCode();
        long interval = alert.containsKey("interval") ? alert.getLong("interval") * 1000 : 86400000L;
        long now = System.currentTimeMillis();
        if (now - Prefs.prefs.getLong(key, 0) < interval) return;
        Prefs.prefs.edit().putLong(key, now).apply();
        showAlert(activity, 0, orEmpty(alert.getString("title")), alert.getString("message"));
    }

    public static void setEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.5f);
    }
}
