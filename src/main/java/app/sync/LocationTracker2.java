/*
 * Polls for a position every ten seconds while running and passes each fix to a LocationManager2
 * sink. start runs a poll at once. Each poll enqueues a FlightStatusJob on the scheduler, and its
 * callback records the fix, gives it a bearing from the previous fix and posts PollTask on the
 * handler to run again after 10000 ms. It reschedules on success and on failure alike. stop clears
 * running and removes the posted task, and callbacks that arrive after stop end the loop instead
 * of rescheduling. level is reported to the sink only when it changes.
 */
package app.sync;

import app.device.StringUtils;
import app.device.ThreadBound;
import app.location.api.ItemFilter;
import app.location.api.Listener;
import app.location.api.Position;
import app.location.api.RuleFilter;
import app.location.api.Tracker;

public class LocationTracker2 implements Tracker {
    public ThreadBound handler;
    public Position lastLocation;
    public int level;
    /**
     * The single PollTask that is reposted after each poll; null while stopped.
     */
    public Runnable pendingTask;
    /**
     * Only one listener is kept, and it must be a LocationManager2, since onLocation and setState
     * are called through that cast.
     */
    public Listener sink;
    public ServiceCallbacks scheduler;
    public String tag;
    public boolean running;

    public static class LocationListener2 implements FlightStatusJob.FlightStatusCallback {
        public LocationTracker2 owner;

        public LocationListener2(LocationTracker2 owner) {
            this.owner = owner;
        }

        @Override
        public void onFlightStatus(Position location) {
            // A result arriving after stop drops the task, so the polling loop ends here.
            if (!this.owner.running) {
                this.owner.pendingTask = null;
                return;
            }
            if (this.owner.sink != null) {
                // The first fix has no predecessor, so it gets no bearing and leaves level
                // unchanged.
                if (this.owner.lastLocation != null) {
                    this.owner.setLevel(3);
                    // initial bearing from the previous fix to this one, in degrees within [0, 360)
                    double fromLat = this.owner.lastLocation.latitude();
                    double fromLng = this.owner.lastLocation.longitude();
                    double toLat = location.latitude();
                    double toLng = location.longitude();
                    // Degrees are turned into radians by multiplying by pi over 180.
                    double fromLatRad = fromLat * 0.0174532925;
                    double toLatRad = toLat * 0.0174532925;
                    double deltaLngRad = toLng * 0.0174532925 - fromLng * 0.0174532925;
                    double y = Math.cos(toLatRad) * Math.sin(deltaLngRad);
                    double x = Math.sin(toLatRad) * Math.cos(fromLatRad) - Math.cos(deltaLngRad) * (Math.cos(toLatRad) * Math.sin(fromLatRad));
                    double bearing = Math.atan2(y, x) * 57.2957795;
                    // Normalises into [0, 360) while keeping the fraction. A bearing of -10.5
                    // gives whole -10, fraction -0.5 and (350) % 360 = 350, so 349.5.
                    int whole = (int) bearing;
                    ((LocationFix) location).bearing = (float) (bearing - whole + (whole + 360) % 360);
                }
                // Stored before the sink is called, so getPosition already returns this fix inside
                // onLocation.
                this.owner.lastLocation = location;
                ((LocationManager2) this.owner.sink).onLocation(this.owner.lastLocation);
            }
            // Rescheduling happens even without a sink, so polling goes on until stop.
            this.owner.scheduleNext();
        }

        @Override
        public void onFailure() {
            if (!this.owner.running) {
                this.owner.pendingTask = null;
                return;
            }
            // A failed poll sets level 4 and keeps the ten-second cadence.
            this.owner.setLevel(4);
            this.owner.scheduleNext();
        }

        @Override
        public void onResult(String requestName, RuleFilter response, boolean success) {
        }
    }

    public static class PollTask implements Runnable {
        public LocationTracker2 owner;

        public PollTask(LocationTracker2 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            this.owner.pollLocation();
        }
    }

    /**
     * Starts stopped at level 1; nothing polls until start is called.
     */
    public LocationTracker2(ThreadBound handler, ServiceCallbacks scheduler, String tag) {
        this.handler = handler;
        this.scheduler = scheduler;
        this.tag = tag;
        this.running = false;
        this.level = 1;
    }

    @Override
    public void addFilter(ItemFilter filter) {
    }

    @Override
    public Position getPosition() {
        return this.lastLocation;
    }

    @Override
    public void addListener(Listener listener) {
        this.sink = listener;
    }

    /**
     * Reposts the existing pendingTask rather than a new one, so stop can cancel it with
     * removeCallbacks.
     */
    public void scheduleNext() {
        ThreadBound threadBound = this.handler;
        Runnable runnable = this.pendingTask;
        threadBound.handler.postDelayed(runnable, 10000L);
    }

    @Override
    public void start() {
        // Calling start while already running does nothing, so this method never starts a second
        // loop on a running tracker.
        if (!this.running) {
            this.running = true;
            StringUtils.checkNotNull(this);
            this.pendingTask = new PollTask(this);
            pollLocation();
        }
    }

    @Override
    public void stop() {
        if (this.running) {
            this.running = false;
            if (this.pendingTask != null) {
                this.handler.handler.removeCallbacks(this.pendingTask);
                this.pendingTask = null;
            }
        }
    }

    /**
     * The sink is notified only on a real change, so repeated failures report level 4 once.
     */
    public final void setLevel(int index) {
        if (index != this.level) {
            this.level = index;
            if (this.sink != null) {
                ((LocationManager2) this.sink).setState(this.level);
            }
        }
    }

    /**
     * Each poll gets a new callback object, and that object carries out the reschedule when its
     * job answers.
     */
    public void pollLocation() {
        ServiceCallbacks callbacks = this.scheduler;
        StringUtils.checkNotNull(this);
        LocationListener2 listener = new LocationListener2(this);
        ((TaskScheduler2) callbacks).enqueue(new FlightStatusJob(listener, this.tag));
    }
}
