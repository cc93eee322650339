package app.device;

import android.app.Notification;
import android.app.Service;

import app.sync.Log2;

import java.lang.reflect.Method;

public class ForegroundServiceCompat {
    public static Method startForegroundMethod;
    public static Method stopForegroundMethod;
    public static Method setForegroundMethod;
    public static boolean initialized;


    /**
     * Uses startForeground only when both it and stopForeground resolved, else
     * setForeground(true). A null service is ignored; invocation errors are logged, not thrown.
     */
    public static void startForegroundCompat(Service service, int id, Notification notification) {
        if (service != null) {
            lookupMethods();
            try {
                if (startForegroundMethod != null && stopForegroundMethod != null) {
                    Log2.log(1, "Calling newer Service.startForeground()");
                    startForegroundMethod.invoke(service, id, notification);
                } else if (setForegroundMethod != null) {
                    Log2.log(1, "Calling older Service.setForeground(true)");
                    setForegroundMethod.invoke(service, true);
                }
            } catch (Throwable e) {
                Log2.logThrowable(e, false);
            }
        }
    }


    /**
     * Runs once per process; setForeground is looked up only when the newer pair is incomplete.
     */
    public static void lookupMethods() {
        if (!initialized) {
            // Set first so a failed lookup is never repeated.
            initialized = true;
            try {
                startForegroundMethod = Service.class.getMethod("startForeground", new Class[]{Integer.TYPE, Notification.class});
                // Both lookups share one try, so if startForeground is missing, stopForeground
                // stays null too.
                stopForegroundMethod = Service.class.getMethod("stopForeground", new Class[]{Boolean.TYPE});
            } catch (Throwable e) {
            }
            if (startForegroundMethod == null || stopForegroundMethod == null) {
                try {
                    setForegroundMethod = Service.class.getMethod("setForeground", new Class[]{Boolean.TYPE});
                } catch (Throwable e2) {
                    Log2.logThrowable(e2, false);
                }
            }
        }
    }
}
