/*
 * Finds the RunningAppProcessInfo for the current process. ActivityManager methods are looked up
 * by reflection once, behind a static flag. When getMyMemoryState is available, it fills a new
 * info object; if it is absent or fails, the running processes are scanned for the one whose pid
 * matches this process.
 */
package app.device;

import android.app.ActivityManager;

import app.sync.Log2;

import java.lang.reflect.Method;

public class ProcessMemory {

    public static boolean initialized;
    public static Method getProcessMemoryInfo;
    public static Method getMyMemoryState;

    // Looks up the ActivityManager methods by reflection, once
    public static void initReflection() {
        if (initialized)
            return;

        // The flag is set before the lookups, so a failed lookup is not retried on later calls;
        // the affected method field stays null.
        initialized = true;

        try {
            getProcessMemoryInfo = ActivityManager.class.getMethod(
                    "getProcessMemoryInfo", new Class[]{int[].class});
        } catch (Throwable e) {
        }

        try {
            ActivityManager.class.getMethod("getMemoryClass", new Class[]{});
        } catch (Throwable e) {
        }

        try {
            ActivityManager.class.getMethod("getLargeMemoryClass", new Class[]{});
        } catch (Throwable e) {
        }

        try {
            getMyMemoryState = ActivityManager.class.getMethod("getMyMemoryState",
                    new Class[]{ActivityManager.RunningAppProcessInfo.class});
        } catch (Throwable e) {
        }
    }

    public static ActivityManager.RunningAppProcessInfo getMyProcessInfo(ActivityManager manager) {
        initReflection();

        if (getMyMemoryState != null) {
            try {
                ActivityManager.RunningAppProcessInfo myState = new ActivityManager.RunningAppProcessInfo();
                // The receiver is null because getMyMemoryState is invoked as a static method.
                getMyMemoryState.invoke(null, myState);
                return myState;

            } catch (Throwable e1) {
                Log2.logThrowable(e1, false);
                // Fall back to scanning the running processes
            }
        }

        int pid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : CollectionUtil.nonNull(manager.getRunningAppProcesses())) {
            if (info.pid == pid)
                return info;
        }

        // Reached when no running process entry has this process's pid.
        return null;
    }
}
