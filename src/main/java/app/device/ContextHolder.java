package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import app.location.api.Component;
import app.sync.Log2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Holds the Android context the engine runs in, and the helpers that need one.
 */
public class ContextHolder implements Component
{
    /** The application context of the process, once any holder or caller has given one. */
    public static Context appContext;

    public Context context;

    public ContextHolder(Context context)
    {
        this.context = initAppContext(context);
    }

    /**
     * Keeps the application context of the given one; null keeps what is known. Returns it.
     */
    public static Context initAppContext(Context context)
    {
        if (context != null) {
            Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
        }
        return appContext;
    }

    public static boolean hasPermission(Context context, String permission)
    {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The receivers the package declares for the action.
     */
    public static List<ResolveInfo> queryReceivers(Context context, String action)
    {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0);
    }

    /**
     * True when the package declares the receiver class for the action.
     */
    public static boolean hasReceiver(Context context, String action, String className)
    {
        for (ResolveInfo info : queryReceivers(context, action)) {
            if (info.activityInfo != null && className.equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    public static void appendStackTrace(Throwable throwable, StringBuilder out)
    {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        out.append(trace);
    }

    /**
     * Logs the action and extras of an intent.
     */
    public static void logIntent(Intent intent)
    {
        StringBuilder text = new StringBuilder("Intent: ").append(intent == null ? null : intent.getAction());
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(", ").append(key).append('=').append(extras.get(key));
            }
        }
        Log2.log(3, text.toString());
    }
}
