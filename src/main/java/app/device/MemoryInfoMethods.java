package app.device;

import android.os.Debug;

import java.lang.reflect.Method;

public class MemoryInfoMethods {
    public static Method totalPrivateDirtyMethod;
    public static boolean initialized;
    public static Method totalPssMethod;
    public static Method totalSharedDirtyMethod;


    /**
     * Looks the getters up once per process; any missing on this platform stay null, so check each
     * before invoking.
     */
    public static void lookupMethods() {
        if (!initialized) {
            // Set before the lookups so a failed lookup is never retried.
            initialized = true;
            try {
                totalPrivateDirtyMethod = Debug.MemoryInfo.class.getMethod("getTotalPrivateDirty", new Class[0]);
            } catch (Throwable e) {
            }
            try {
                totalPssMethod = Debug.MemoryInfo.class.getMethod("getTotalPss", new Class[0]);
            } catch (Throwable e2) {
            }
            try {
                totalSharedDirtyMethod = Debug.MemoryInfo.class.getMethod("getTotalSharedDirty", new Class[0]);
            } catch (Throwable e3) {
            }
        }
    }
}
