package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.briroto.android.hal.BrirotoService;

import app.sync.AppConfig;
import app.sync.Log2;
import app.sync.MapHost;
import app.sync.Session2;

public class ServiceWrapper implements ServiceHost {
    public TimeSetReceiver timeReceiver;
    public ConnectivityMonitor connectivityMonitor;
    public Context context;


    /**
     * Listens for TIME_SET; startTime and startElapsed hold wall-clock and elapsed-realtime at
     * registration, or -1 before it.
     */
    public class TimeSetReceiver extends BroadcastReceiver {
        public long startTime;
        public long startElapsed;
        public Context context;


        public TimeSetReceiver() {
            this.startTime = -1;
            this.startElapsed = -1;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TIME_SET".equals(intent.getAction())) {
                BrirotoService.isDebugMode();
            }
        }
    }

    public ServiceWrapper() {
    }


    /**
     * BrirotoService.s_briroto must be set before the service starts, and the push check below reads
     * it back.
     */
    public void start(MapHost serviceBackend) {
        MapHost session = serviceBackend;
        this.context = ((Session2) session).contextHolder.context;
        BrirotoService.s_briroto = session;
        Log2.log(1, "ServiceWrapper.start() - calling local startService()");
        startService2();
        BrirotoService.initializeHandler();
        this.connectivityMonitor = new ConnectivityMonitor();
        this.connectivityMonitor.start(this.context, session);
        this.timeReceiver = new TimeSetReceiver();
        this.timeReceiver.context = this.context;
        this.timeReceiver.startTime = System.currentTimeMillis();
        this.timeReceiver.startElapsed = SystemClock.elapsedRealtime();
        this.timeReceiver.context.registerReceiver(this.timeReceiver, new IntentFilter("android.intent.action.TIME_SET"));
        if (StringUtils.equal(DeviceInfo.getStoreName(), "google")) {
            MapHost briroto = BrirotoService.s_briroto;
            if (briroto != null) {
                // Registers for push only when no google push token is stored; reflection keeps
                // the push class optional and any failure is ignored.
                if ((((Session2) briroto).config.getPushToken("google") == null)) {
                    try {
                        Class.forName("com.briroto.android.push.FCMListenerService").getMethod("register", new Class[0]).invoke(null, new Object[0]);
                    } catch (Exception e3) {
                    }
                }
            }
        } else if (StringUtils.equal(DeviceInfo.getStoreName(), "kindleadm")) {
            try {
                // Throwable is caught so a missing ADM library cannot stop startup.
                AdmRegistrar.registerWithAdm(this.context);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Only activation restarts the service; passing false does nothing.
     */
    public void setActive(boolean active) {
        if (active) {
            Log2.log(1, "ServiceWrapper.setActive() - calling local startService()");
            startService2();
        }
    }

    /**
     * startService throws IllegalStateException when the app may not start a background service;
     * that case is logged, not rethrown.
     */
    public final void startService2() {
        try {
            Intent intent = new Intent(this.context, BrirotoService.class);
            // Setting the package keeps the intent limited to this app.
            intent.setPackage(this.context.getPackageName());
            this.context.startService(intent);
        } catch (IllegalStateException e) {
            Log2.log(4, "IllegalStateException: BrirotoService failed to start");
        }
    }
}
