/*
 * Watches platform connectivity broadcasts and, once start has run, retries a session's delayed
 * work when the network returns. start stores the context and session, registers the inner
 * receiver and sets connected; the receiver calls flushQueued only for a broadcast that does not
 * report lost connectivity and when NetworkChecker.isOnline agrees.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.sync.MapHost;
import app.sync.NetworkMonitor;
import app.sync.Session2;
import app.sync.TaskScheduler2;

/**
 * Listens for connectivity changes and retries delayed work once the
 * network is available again.
 */
public class ConnectivityMonitor {

    public MapHost services;

    public Context context;

    public ConnectivityReceiver receiver = new ConnectivityReceiver();

    public boolean connected = false;

    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action makes equals throw, and so does a failed cast inside flushQueued; the
            // catch below swallows both, so that broadcast is dropped.
            try {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (connected && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        if (NetworkChecker.isOnline()) {
                            ConnectivityMonitor.flushQueued(ConnectivityMonitor.this);
                        }
                    }
                }
            } catch (Throwable e) {
                // failures while handling the broadcast are ignored
            }
        }
    }

    /**
     * Registers the receiver for connectivity changes; from then on a regained connection retries
     * the session's delayed work.
     */
    public void start(Context context, MapHost session) {
        this.context = context;
        this.services = session;
        this.context.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver ignores every broadcast until this flag is set.
        this.connected = true;
    }

    public static void flushQueued(ConnectivityMonitor self) {
        // A retry happens only when the session's network status reports failing and at least one
        // delayed item is queued; services must be a Session2 or the cast throws.
        boolean canRetryNow = ((Session2) self.services).networkStatus.isFailing() &&
            (((Session2) self.services).getWorkQueue().delayed.size() > 0);
        if (canRetryNow) {
            ((Session2) self.services).getWorkQueue().flushDelayed(true);
        }
    }
}
