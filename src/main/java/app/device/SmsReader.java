package app.device;

import app.sync.Log2;

import java.lang.reflect.Method;

public class SmsReader {
    public static boolean initialized;
    public static Method createFromPduMethod;
    public static Method getAddressMethod;
    public static Method getBodyMethod;


    /**
     * Resolves android.telephony.SmsMessage once; a method that cannot be resolved stays null and
     * is not looked up again.
     */
    public static void loadSmsApi() {
        if (!initialized) {
            // Set first so a failed resolution is never retried.
            initialized = true;
            try {
                Class<?> messageClass = Class.forName("android.telephony.SmsMessage");
                createFromPduMethod = messageClass.getMethod("createFromPdu", new Class[]{byte[].class});
                getAddressMethod = messageClass.getMethod("getOriginatingAddress", new Class[0]);
                getBodyMethod = messageClass.getMethod("getMessageBody", new Class[0]);
            } catch (Throwable th) {
                Log2.logThrowable(th, false);
            }
        }
    }
}
