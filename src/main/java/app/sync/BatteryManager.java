/*
 * Computes a charging flag from battery level, plug and presence readings, using a hysteresis band
 * between minLevel and maxLevel, and keeps the device awake while work is pending. Readings enter
 * through updateStatus, which moves any worker-thread call onto the main thread before acting. A
 * change of the flag fires event 6 to EventBus listeners, and a packed state is recorded in
 * diagnostics. checkCharging, also run by WatchdogTask, holds a wake lock and a 30-second watchdog
 * only while active and the session is busy or has queued jobs, and releases both otherwise.
 */
package app.sync;

import android.os.PowerManager;
import app.core.EventSource;
import app.core.Event;
import app.device.BatteryMonitor;
import app.device.DelayedTask;
import app.device.Pooled;
import app.device.ResultListener;
import app.device.StateListener;
import app.device.StringUtils;
import app.location.api.ItemCollection;

public class BatteryManager implements StateListener, BatteryListener {
    public EventBus logger;
    /**
     * Levels at or below this, while unplugged with a battery present, clear charging; zero turns
     * that cutoff off.
     */
    public int minLevel;
    /**
     * Levels at or above this set charging again.
     */
    public int maxLevel;
    public ResultListener batteryProvider;
    public boolean charging;
    /**
     * Last reported level; -1 until a reading is first stored, so the first unchanged-state
     * reading is always reported.
     */
    public int level;
    public boolean plugged;
    public Pooled watchdog;
    public MapHost host;
    /**
     * Plug flag from the previous updateStatus call; a difference triggers a session state
     * refresh.
     */
    public boolean lastCharging;
    /**
     * Gates only wake-lock acquisition in checkCharging; the watchdog starts regardless.
     */
    public boolean enabled;

    /**
     * Runs after the watchdog delay and does nothing until the session has started; it refreshes
     * history and location state, then checkCharging decides again whether to keep the wake lock
     * and watchdog.
     */
    public static class WatchdogTask implements Runnable {
        public MapHost host;
        public CompositeSource settings;
        public Connection cacheHelper;

        public WatchdogTask(MapHost host) {
            this.host = host;
            this.settings = ((Session2) host).getLocationManager();
            this.cacheHelper = ((Session2) host).getHistoryManager();
        }

        @Override
        public void run() {
            if (((Session2) this.host).started) {
                ((HistoryManager) this.cacheHelper).updateStates(((Session2) this.host).getServerTime());
                ((LocationManager2) this.settings).refreshProfile(((Session2) this.host).isBusy());
                ((BatteryManager) ((Session2) this.host).getBatteryManager()).checkCharging();
            }
        }
    }

    /**
     * Carries a reading taken on a worker thread so updateStatus can handle it on the main thread.
     */
    public static class StatusUpdateTask implements Runnable {
        public MapHost host;
        public int level;
        public boolean charging;
        public boolean plugged;

        public StatusUpdateTask(MapHost host, int level, boolean z, boolean z2) {
            this.host = host;
            this.level = level;
            this.charging = z;
            this.plugged = z2;
        }

        @Override
        public void run() {
            StateListener receiver = ((BatteryManager) ((Session2) this.host).getBatteryManager()).asReceiver();
            ((BatteryManager) receiver).updateStatus(this.level, this.charging, this.plugged);
        }
    }

    public BatteryManager() {
        StringUtils.touch("BatteryManager");
        this.minLevel = 0;
        this.maxLevel = 100;
        this.level = -1;
        this.logger = new EventBus("BatteryManager");
        this.charging = true;
        this.plugged = false;
        this.lastCharging = false;
        this.enabled = true;
    }

    /**
     * Accepts only 0 <= i <= i2 <= 100, otherwise returns false and keeps the old range. A valid
     * range is applied at once to the monitor's latest level, plug and presence, e.g. raising
     * minLevel to 30 while at 25% unplugged clears charging.
     */
    public boolean setLevelRange(int i, int i2) {
        if (i < 0 || i > 100 || i2 < 0 || i2 > 100 || i > i2) {
            return false;
        }
        this.minLevel = i;
        this.maxLevel = i2;
        if (this.batteryProvider != null) {
            updateStatus(((BatteryMonitor) this.batteryProvider).level, ((BatteryMonitor) this.batteryProvider).plugged, ((BatteryMonitor) this.batteryProvider).present);
        }
        return true;
    }

    /**
     * i is the level, z whether plugged and z2 whether a battery is present, as setLevelRange
     * passes them; a negative level or missing host is ignored.
     */
    public void updateStatus(int i, boolean z, boolean z2) {
        if (this.host != null && i >= 0) {
            // Off the main thread the reading is reposted and handled there, so charging and level
            // change on one thread only.
            if (!((Session2) this.host).mainHandler.isCurrentThread()) {
                Log2.log(3, "[BatteryManager] Worker thread updateStatus");
                ((Session2) this.host).mainHandler.handler.post(new StatusUpdateTask(this.host, i, z, z2));
                return;
            }
            boolean z3;
            boolean z4;
            if (i <= this.minLevel) {
                z3 = true;
            } else {
                z3 = false;
            }
            if (i >= this.maxLevel) {
                z4 = true;
            } else {
                z4 = false;
            }
            // Between the thresholds charging keeps its previous value: with range 20..80 and
            // unplugged, 15% clears it, 50% leaves it cleared, 80% sets it again.
            boolean z5 = this.charging;
            // Plugged in, no battery, or minLevel 0 always counts as charging.
            if (z4 || z || !z2 || this.minLevel == 0) {
                z5 = true;
            }
            if (z3 && !z && z2 && this.minLevel > 0) {
                z5 = false;
            }
            if (z5 != this.charging) {
                this.charging = z5;
                // On turning on, plugged is reset and the job queue is flushed.
                if (this.charging) {
                    this.plugged = false;
                    ((Session2) this.host).jobQueue.flush();
                }
                ((Session2) this.host).refreshState();
                Log2.log(3, "[BatteryManager.updateStatus] Changed");
                onEvent(this.host, 6, 1, null);
                reportState(null);
            } else if (this.level == -1 || Math.abs(i - this.level) >= 2) {
                this.level = i;
                reportState(null);
            }
            if (this.lastCharging != z) {
                ((Session2) this.host).refreshState();
            }
            this.lastCharging = z;
            if (((AppConfig) ((Session2) this.host).config).shouldSchedule()) {
                ((Session2) this.host).getWorkQueue().flushDelayed(false);
            }
        }
    }

    /**
     * Packs one integer: bit 0 session active, bits 1-2 a code (0 charging, 1 plugged, 2 neither),
     * bit 3 the monitor's plug flag, bits 4 and up its level. E.g. active, code 2, plugged, level
     * 57 gives 1 + 4 + 8 + 912 = 925. Requires batteryProvider to be set.
     */
    public void reportState(Ticket record) {
        int i;
        int i4 = ((Session2) this.host).active ? 1 : 0;
        if (this.charging) {
            i = 0;
        } else if (this.plugged) {
            i = 1;
        } else {
            i = 2;
        }
        BatteryMonitor monitor = (BatteryMonitor) this.batteryProvider;
        int i2 = (i4 << 0) | (i << 1);
        i2 |= (monitor.plugged ? 1 : 0) << 3;
        i2 |= monitor.level << 4;
        JsonValue jsonValue = new JsonValue(2);
        StringUtils.touch("state");
        jsonValue.putLong("state", i2);
        ((Session2) this.host).diagnostics.addEventData(record, "battery", jsonValue);
    }

    public StateListener asReceiver() {
        StringUtils.retain(this);
        return (StateListener) this;
    }

    public ResultListener getState() {
        return this.batteryProvider;
    }

    /**
     * True while charging or plugged; checkCharging requires this before holding the wake lock.
     */
    public boolean isActive() {
        return this.charging || this.plugged;
    }

    public void checkCharging() {
        boolean z = true;
        MapHost mapHost = this.host;
        boolean isActive = isActive();
        // z stays true only when active and there is work: the session is busy or the job queue is
        // non-empty.
        if (!(isActive && (((Session2) mapHost).isBusy() || !((Session2) mapHost).jobQueue.queue.isEmpty()))) {
            z = false;
        }
        if (z) {
            if (this.enabled) {
                BatteryMonitor monitor = (BatteryMonitor) this.batteryProvider;
                if (monitor.wakeLock == null) {
                    try {
                        Log2.log(1, "[BatteryProvider::acquireWakeLock] Acquiring wake lock");
                        // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, keeping the CPU running with
                        // the screen allowed off; a new lock is made only when none is held, and
                        // any failure is logged rather than thrown.
                        monitor.wakeLock = ((PowerManager) monitor.context.getSystemService("power"))
                                .newWakeLock(1, "Briroto-" + monitor.context.getPackageName());
                        monitor.wakeLock.acquire();
                    } catch (Throwable e) {
                        Log2.logThrowable(e, false);
                    }
                }
            }
            if (this.watchdog == null) {
                Log2.log(1, "[BatteryManager.startWatchdogTimer]");
                // Created only when none exists; it fires after 30 s on the main handler, and
                // cancel before posting prevents a duplicate callback.
                this.watchdog = new DelayedTask(new WatchdogTask(this.host), 30000L, ((Session2) this.host).mainHandler);
                DelayedTask timer = (DelayedTask) this.watchdog;
                timer.cancel();
                timer.host.handler.postDelayed(timer, timer.delayMillis);
                timer.running = true;
            }
        }
        // With no work pending, both the wake lock and the watchdog are dropped.
        if (!z) {
            ((BatteryMonitor) this.batteryProvider).releaseWakeLock();
            stopWatchdog();
        }
    }

    /**
     * Removes the pending callback if posted and clears the field so checkCharging can start a
     * fresh one.
     */
    public final void stopWatchdog() {
        if (this.watchdog != null) {
            Log2.log(1, "[BatteryManager.stopWatchdogTimer]");
            DelayedTask timer = (DelayedTask) this.watchdog;
            if (timer.running) {
                timer.host.handler.removeCallbacks(timer);
                timer.running = false;
            }
            this.watchdog = null;
        }
    }

    @Override
    public boolean addListener(Event s) {
        return this.logger.addListener(s);
    }

    @Override
    public boolean removeListener(Event s) {
        return this.logger.removeListener(s);
    }

    @Override
    public ItemCollection<Event> getListeners() {
        return this.logger.listeners;
    }

    @Override
    public void onEvent(EventSource source, int cmd, int priority, Object extra) {
        // Dispatches through the bus with this manager as sender and source as origin.
        EventBus bus = this.logger;
        StringUtils.retain(this);
        bus.dispatch((EventSource) this, source, cmd, priority, extra);
    }

    @Override
    public void setProperty(long version, Object cookie) {
        // Stores the cookie in the bus's value map under version.
        this.logger.values.put(version, cookie);
    }
}
