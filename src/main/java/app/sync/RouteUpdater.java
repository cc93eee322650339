/*
 * Keeps ETA updates flowing to pending tickets that travel toward one destination. refresh finds
 * the user's position, or registers a LocationListener that retries once a fix arrives. It reuses
 * the last result when the position moved less than 150, and otherwise queues a directions job
 * chosen by the g.dirProv src setting. DirectionsListener passes the job's result to applyRoutes,
 * which clears busy, updates active tickets and re-arms a 60-second DirectionsTimer that calls
 * refresh(false). The owner must be a Session2, and busy and stopped gate each cycle.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.Coordinates;
import app.location.api.Position;
import app.location.api.RuleFilter;

import java.util.Enumeration;

public class RouteUpdater implements Channel
{
    public Coordinates getContext()
    {
        return context;
    }

    /**
     * A null owner marks the updater as already disposed, so repeat calls do nothing; the timer is
     * cancelled before owner is cleared because cancelTimer reaches the handler through owner.
     */
    public void dispose()
    {
        if (owner == null)
        {
            return;
        }

        // Remove timer:
        cancelTimer();

        // Remove location listener:
        if (locationListener != null)
        {
            owner.removeListener(locationListener);
            locationListener = null;
        }

        owner = null;
    }

    /**
     * Starts idle, not busy, not stopped and with no previous update; refresh does nothing until
     * owner is set.
     */
    public RouteUpdater(Coordinates context)
    {
        this.context = context;

        pending = new SynchronizedMap<ExpiringRecord, Long>();
        busy = false;
        lastUpdate = 0;
        stopped = false;
    }

    /**
     * Removing the last pending request cancels the timer, so no further refreshes are scheduled;
     * a waiting location listener stays registered.
     */
    public void onRequestDone(ExpiringRecord req)
    {
        pending.remove(req);

        // If no more active contexts using this route updater:
        if (pending.size() == 0)
        {
            // Stop timer:
            cancelTimer();
        }
    }

    /**
     * Ends a refresh cycle. It always clears busy, and when both times are nonzero it records
     * endTime as lastUpdate and sends an ETA update to each active pending ticket. Unless stopped,
     * it then re-arms a single 60000 ms timer on the owner's main handler; times of 0 mean no new
     * route.
     */
    public final void applyRoutes(long startTime, long endTime, UserSession session)
    {
        if (owner == null)
        {
            return;
        }

        // Done pending update:
        busy = false;

        // Get directions that were acquired:
        if (startTime != 0 && endTime != 0)
        {
            // Remember time:
            lastUpdate = endTime;

            // Loop through all active invites:
            Ticket ele;
            Enumeration e = pending.keys();
            while (e.hasMoreElements())
            {
                // Every key in pending must be a Ticket for this cast to hold.
                ele = (Ticket)e.nextElement();
                if (!ele.isActive())
                {
                    continue;
                }

                // The fourth argument is 1 only when a route session was given and the ticket is
                // visible, otherwise -1; the reuse path in refresh passes no session, so it always
                // gets -1.
                ele.sendEtaUpdate(
                    1,
                    startTime,
                    endTime,
                    (session != null && ele.isVisible()) ? 1 : -1,
                    session);
            }
        }

        // Check if we are being stopped:
        if (!stopped)
        {
            // Kill old timer:
            cancelTimer();

            StringUtils.register(this);

            // Start 1 minute timer:
            timeoutTask = new DirectionsTimer(this);
            ((Session2)owner).mainHandler.handler.postDelayed(timeoutTask, 60000L);
        }
    }

    /**
     * Clearing timeoutTask after removal makes a second cancel a no-op.
     */
    public final void cancelTimer()
    {
        if (timeoutTask != null)
        {
            ((Session2)owner).mainHandler.handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    public final void cancelLocationListener()
    {
        if (locationListener == null)
        {
            return;
        }

        owner.removeListener(locationListener);
        locationListener = null;
    }

    /**
     * Does nothing when disposed, busy or stopped. Otherwise it waits for a position if none is
     * known, reuses the last result after little movement unless forced, or queues a directions
     * job and listens for its result.
     */
    public final void refresh(boolean force)
    {
        if (owner == null || busy || stopped)
        {
            return;
        }

        // Cancel timer:
        cancelTimer();

        // Deduct own location:
        LocationManager2 presence = ((Session2)owner).getLocationManager();
        Position userLocation = null;
        // A provider position is requested only when no last location is stored and the presence
        // has an owner, and an invalid one counts as none; otherwise lastLocation is used, which
        // may still be null.
        if (null == presence.lastLocation &&
            null != presence.owner)
        {
            userLocation = presence.provider.getPosition();

            // Check if last known location wasn't what we want:
            if (!presence.isValidLocation(userLocation))
            {
                userLocation = null;
            }
        }
        else
        {
            userLocation = presence.lastLocation;
        }

        // If no user location:
        if (null == userLocation)
        {
            // Listen for location:
            if (null == locationListener)
            {
                // At most one location listener is registered at a time.
                StringUtils.register(this);
                locationListener = new LocationListener(this);
                owner.addListener(locationListener);
            }

            return;
        }

        // Don't bother re-calculating if force directions update flag wasn't set and have not moved more
        // than 150:
        if (!force)
        {
            // Example: a position 80 from lastDestination reuses lastUpdate with the server time
            // as start, while 200 queues a new request.
            if (null != lastDestination && ((DistanceCalculator)userLocation).distanceTo(lastDestination) < 150.0f)
            {
                // Take what we had already and don't update:
                applyRoutes(((Session2)owner).getServerTime(), lastUpdate, null);

                return;
            }
        }

        // Mark as busy calculating new routes:
        busy = true;
        // Recorded before queuing so the next unforced refresh measures movement from this point;
        // it is reset below when nothing is queued.
        lastDestination = userLocation;

        VisibilityTracker heartbeat = (VisibilityTracker)((Session2)owner).getHeartbeat();
        Coordinates destination = context;
        // The travel mode comes from the heartbeat's pendingFlags.
        int travelMode = heartbeat.pendingFlags;
        DirectionsTask task = null;
        // Leaving this labelled block by break, or lacking a host or destination, keeps task null
        // and leads to the fallback below.
        queue:
        {
            if (heartbeat.host != null && destination != null)
            {
                DirectionsTask request = new DirectionsTask(
                    ((Session2)heartbeat.host).getServerTime(), userLocation, destination, travelMode);
                RuleFilter settings = ((AppConfig)((Session2)heartbeat.host).config).store;
                JsonValue provider = (JsonValue)((JsonValue)settings).getElement("g.dirProv");
                SynchronizedMap<String, RuleFilter> params = new SynchronizedMap<String, RuleFilter>();

                // Provider 4 needs the server address and a valid access token:
                if ((int)provider.getLong("src") == 4)
                {
                    Session2 session = (Session2)heartbeat.host;
                    String accessToken;
                    // A token is looked up only in job-queue state 3. A missing token in that
                    // state starts signIn, but this request is still dropped because the token is
                    // empty, and the timer re-armed by the fallback retries later.
                    if (3 != session.jobQueue.state)
                    {
                        accessToken = null;
                    }
                    else
                    {
                        accessToken = ((AppConfig)session.config).getAccessToken();
                        if (accessToken == null)
                        {
                            BatchSyncManager login = session.jobQueue;
                            if (3 == login.state)
                            {
                                login.signIn();
                            }
                        }
                    }

                    if (StringUtils.isEmpty(accessToken))
                    {
                        break queue;
                    }

                    params.put("base_url", new JsonValue(((Session2)heartbeat.host).serverHost));
                    params.put("access_token", new JsonValue(accessToken));
                }

                // The assignment also sets request.callback to the heartbeat host.
                TaskScheduler2 jobs = ((Session2)(request.callback = heartbeat.host)).getWorkQueue();
                // src 1 and 3 build the job from the request and provider settings, while src 4
                // also passes the server host and token gathered above.
                int source = (int)provider.getLong("src");
                if (source == 1)
                {
                    jobs.enqueue(new DirectionsRequest(request));
                }
                else if (source == 3)
                {
                    jobs.enqueue(new RouteRequest3(provider, request));
                }
                else if (source == 4)
                {
                    // The host and token are read back from params, where the src 4 branch stored
                    // them.
                    RuleFilter urlNode = params.get("base_url");
                    String url = urlNode == null ? null : ((JsonValue)urlNode).text;
                    RuleFilter tokenNode = params.get("access_token");
                    String token = tokenNode != null ? ((JsonValue)tokenNode).text : null;
                    jobs.enqueue(new RouteRequest2(url, provider, token, request));
                }

                task = request;
            }
        }

        // No request could be queued:
        if (null == task)
        {
            // Clearing lastDestination makes the next refresh compute routes rather than reuse
            // them; applyRoutes(0, 0, null) clears busy and re-arms the timer without sending
            // updates.
            lastDestination = null;
            applyRoutes(0, 0, null);

            return;
        }

        // Wait for request result:
        StringUtils.register(this);
        // The listener hands the task's times and result to applyRoutes when the task reports a
        // change.
        task.addListener(new DirectionsListener(this));
    }

    /**
     * Reacts to group 1 events with bit 0x100 set by removing itself first, so refresh can
     * register a new one if needed, and then forcing a recomputation.
     */
    public static class LocationListener implements Event
    {
        public RouteUpdater owner;

        public LocationListener(RouteUpdater owner)
        {
            this.owner = owner;
        }

        @Override
        public void onEvent(EventSource source, int group, int id, Object info)
        {
            if (1 == group && (id & 0x100) != 0)
            {
                Log2.log(3, "[LocationListener.eventsOccurred] Location acquired");

                // Cancel listener:
                owner.cancelLocationListener();

                // Re-generate directions:
                owner.refresh(true);
            }
        }
    }

    public static class DirectionsListener implements Event
    {
        public RouteUpdater owner;

        public DirectionsListener(RouteUpdater owner)
        {
            this.owner = owner;
        }

        @Override
        public void onEvent(EventSource source, int group, int id, Object info)
        {
            // Acts on group 19 when either of the two low bits of id is set; info must be the
            // DirectionsTask, which is also cast to NavListener so this listener removes itself
            // after one use.
            if (19 == group)
            {
                if ((id & 3) != 0)
                {
                    Log2.log(3, "[DirectionListener.eventsOccurred] Directions Changed");

                    DirectionsTask task = (DirectionsTask)info;

                    owner.applyRoutes(task.startTime, task.endTime, task.result);

                    // Unlisten to event:
                    StringUtils.register(this);

                    ((NavListener)info).removeListener(this);
                }
            }
        }
    }

    /**
     * Each arming fires once.
     */
    public static class DirectionsTimer implements Runnable
    {
        public RouteUpdater owner;

        public DirectionsTimer(RouteUpdater owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            Log2.log(3, "[DirectionsTimer.run] Fired");

            // Update timer now:
            owner.timeoutTask = null;
            // timeoutTask was cleared first, so cancelTimer inside refresh does not try to remove
            // a callback that already ran.
            owner.refresh(false);
        }
    }

    public Event locationListener;
    /**
     * Requests served by this updater; applyRoutes reads the keys as Ticket, and onRequestDone
     * removes them.
     */
    public SynchronizedMap<ExpiringRecord, Long> pending;
    public Position lastDestination;
    /**
     * True from queuing a directions job until applyRoutes runs, which blocks overlapping
     * refreshes.
     */
    public boolean busy;
    public MapHost owner;
    public Coordinates context;
    public Runnable timeoutTask;
    /**
     * End time of the last applied route, reused as the end time when the position has barely
     * moved.
     */
    public long lastUpdate;
    /**
     * Blocks refresh and keeps applyRoutes from re-arming the timer.
     */
    public boolean stopped;
}
