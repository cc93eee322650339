/*
 * Static helpers that report platform, app and locale details and produce random values, UUIDs,
 * UTC timestamps and SHA-1 hex digests; the package lookups return fixed fallback strings when
 * they throw.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.device.HexEncoder;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo {

    static {
        Locale.getDefault();
    }

    public static String getPlatformName() {
        return "android";
    }

    public static int getProtocolVersion() {
        return 3;
    }

    public static String getDefaultLocale() {
        Locale locale = Locale.getDefault();
        // Falls back to a fixed placeholder when no default locale is returned; getLocaleTag below
        // gives the same result.
        return (locale != null) ? locale.toString() : "xx_xx";
    }

    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Throwable e) {
            return "unknown_id";
        }
    }

    public static String getAppName(Context context) {
        try {
            return (String) context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
        } catch (Throwable e) {
            return "unknown";
        }
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // With versionName "2.4" and versionCode 17 this yields "2.4.17"; a null versionName
            // gives "null.17" through string concatenation.
            return info.versionName + '.' + info.versionCode;
        } catch (Throwable e) {
            return "1.0.0";
        }
    }

    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        return (locale != null) ? locale.toString() : "xx_xx";
    }

    public static String getStoreName() {
        // Picks one of two fixed store names by an exact, case-sensitive match on
        // Build.MANUFACTURER.
        return Build.MANUFACTURER.equals("Amazon") ? "kindleadm" : "google";
    }

    public static String randomHex() {
        // Always eight uppercase hex digits: 255 gives "000000FF", and -1 gives "FFFFFFFF" because
        // negative ints print as their two's-complement bits.
        return String.format("%08X", new SecureRandom().nextInt());
    }

    public static double nextRandomDouble() {
        return new SecureRandom().nextDouble();
    }

    public static long getThreadId() {
        return Thread.currentThread().getId();
    }

    public static String formatUtcTimestamp(long utcMillis) {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared;
        // 0 formats as "1970-01-01 00:00:00.000".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(utcMillis));
    }

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    public static String sha1Hex(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input, 0, input.length);
            return HexEncoder.encode(digest.digest(), 0);
        } catch (Throwable e) {
            // A missing algorithm ends here, and so does a null input, whose length read throws;
            // callers must handle null.
            return null;
        }
    }
}
