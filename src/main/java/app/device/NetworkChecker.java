/*
 * Answers whether the device has a network connection. CHECKER does the check through its equals
 * override, and the argument is ignored. The first LazyChecker call that finds an app context
 * swaps in a ConnectivityChecker if ACCESS_NETWORK_STATE is granted, or an always-online checker
 * otherwise. Errors count as online.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker
{
    /*!
        \brief Determine if the device has an active or connecting network.

        \return True if online or if it cannot be determined, false if not.
    */
    public static synchronized boolean isOnline()
    {
        // Because this method is static synchronized, CHECKER is read and replaced under the class
        // lock.
        try { return CHECKER.equals(null); }
        catch (Throwable t) { return true; }
    }

    public static Object CHECKER = new LazyChecker();

    // Property checkers
    //---------------------------------------------------------------------------

    public static class AlwaysOnlineChecker
    {
        @Override
        public boolean equals(Object ignored) { return true; }
    }

    public static class ConnectivityChecker
    {
        /**
         * This field is static, so each new ConnectivityChecker replaces the manager for all
         * instances.
         */
        public static ConnectivityManager connectivityManager;

        public ConnectivityChecker(Context context)
        {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        public boolean equals(Object ignored)
        {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
        }
    }

    public static class LazyChecker
    {
        @Override
        public boolean equals(Object ignored)
        {
            Context appContext = ContextHolder.appContext;
            // Without an app context this reports online and stays in place, so the next call
            // tries the swap again.
            if (null == appContext) return true;

            CHECKER = ContextHolder.hasPermission(appContext, "android.permission.ACCESS_NETWORK_STATE") ? new ConnectivityChecker(appContext) : new AlwaysOnlineChecker();
            return CHECKER.equals(ignored);
        }
    }
};
