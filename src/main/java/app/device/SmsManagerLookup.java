package app.device;

import app.sync.Log2;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsManagerLookup {
    public static Class<?> smsManagerClass;
    public static Method getDefaultMethod;
    public static Method divideMessageMethod;
    public static boolean initialized;
    public static Method sendMultipartMethod;


    /**
     * Resolves SmsManager once, falling back to android.telephony.gsm.SmsManager; later calls only
     * recheck the cached methods. True only when all three methods exist.
     */
    public static boolean ensureLoaded() {
        if (!initialized) {
            // Set first so a failed resolution is never retried.
            initialized = true;
            try {
                smsManagerClass = Class.forName("android.telephony.SmsManager");
            } catch (Throwable e) {
            }
            if (smsManagerClass == null) {
                try {
                    smsManagerClass = Class.forName("android.telephony.gsm.SmsManager");
                } catch (Throwable th) {
                    Log2.logThrowable(th, false);
                }
            }
            if (smsManagerClass != null) {
                Log2.log(1, new StringBuilder().append("Using ").append(smsManagerClass).append(" to send SMS").toString());
                // One try covers all three lookups, so an early failure leaves the later methods
                // null.
                try {
                    getDefaultMethod = smsManagerClass.getMethod("getDefault", new Class[0]);
                    divideMessageMethod = smsManagerClass.getMethod("divideMessage", new Class[]{String.class});
                    sendMultipartMethod = smsManagerClass.getMethod("sendMultipartTextMessage", new Class[]{String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class});
                } catch (Throwable th2) {
                    Log2.logThrowable(th2, false);
                }
            }
        }
        return getDefaultMethod != null && divideMessageMethod != null && sendMultipartMethod != null;
    }
}
