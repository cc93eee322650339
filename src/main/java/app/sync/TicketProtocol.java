/*
 * Turns ticket actions into JSON packets and queues the matching sync requests on the session's
 * job queue. attach must run first, because it binds the session and takes the job queue and
 * server clock from it. Every packet has the shape {t: time, pid, n: type name, v: content}. The
 * send methods gather packets in an array and enqueue a TicketAppendRequest, while sendReply,
 * flushPending and postLocations enqueue invite and location requests. The message and destination
 * builders also record what was sent in per-user recent lists, which they create on first use.
 */
package app.sync;

import app.device.ContextHolder;
import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.Coordinates;
import app.location.api.Position;
import app.location.api.RuleFilter;
import app.core.ItemVersion;
import java.util.Enumeration;

public class TicketProtocol implements Component
{
    public MapHost context;
    public BatchSyncManager queue;
    public ServerClock clock;
    public long lastSyncTime;
    /** Own locations waiting to be posted (LocationManager2 adds them in the foreground). */
    public LocationList locations = new LocationList();

    /*
     * Sync commands.
     */

    public void flushPending()
    {
        // The flags false, true are the ones every enqueue in this class passes.
        queue.enqueue(new InvitesRequest2(context), false,
                true);
    }

    /**
     * Posts the waiting locations in one append_location request without ticket ids (the server
     * adds them to the user's active tickets) and starts a new list.
     */
    public void postLocations()
    {
        // No request is sent for an empty list.
        if (0 == locations.size())
        {
            return;
        }

        AppendLocationRequest request = new AppendLocationRequest(context, null, locations.entries);
        // The list is swapped before queuing, so the request keeps the old entries and any
        // locations added later go into the new list.
        locations = new LocationList();
        queue.enqueue(request, false, true);
    }

    /*
     * Object building Helpers
     */

    public RuleFilter buildMessage(long time, final String message)
    {
        Session2 ctx = (Session2) context;

        // The message history is created on first use and bound to the session's store and user
        // key under "messages_v2". It is started here only if the session has already started.
        if (null == ctx.inviteSync)
        {
            ctx.inviteSync = new RecentMessages();
            RecentMessages messages = ctx.inviteSync;
            ContextHolder store = ctx.contextHolder;
            String userKey = ctx.storageKey;
            messages.store = store;
            messages.name = userKey;
            StringUtils.trace("messages_v2");
            messages.cache.start(messages.store, messages.name, null,
                    "messages_v2");

            if (ctx.started)
            {
                ctx.inviteSync.start();
            }
        }

        ctx.inviteSync.addMessage(message);

        // The packet content is the message string itself, not an object.
        return buildPacket(time, 0, "message", new JsonValue(message));
    }

    public RuleFilter buildDestination(long time, final ItemVersion place)
    {
        Session2 ctx = (Session2) context;

        // Same first-use setup for the place history, bound to "places_v2". It has its own field:
        // the session's diagnostics field holds the DiagnosticsReporter.
        if (null == ctx.recentPlaces)
        {
            ctx.recentPlaces = new RecentItems();
            RecentItems items = ctx.recentPlaces;
            ContextHolder store = ctx.contextHolder;
            String userKey = ctx.storageKey;
            items.proximity = store;
            items.tag = userKey;
            StringUtils.trace("places_v2");
            items.store.start(items.proximity, items.tag, null, "places_v2");

            if (ctx.started)
            {
                ctx.recentPlaces.setHost(ctx);
            }
        }

        // place must be a LocationPoint2, because both this call and the name lookup below cast
        // it.
        ctx.recentPlaces.addItem((LocationPoint2) place);

        JsonValue v = new JsonValue(2);
        StringUtils.trace("lat");
        v.putDouble("lat", place.latitude());
        v.putDouble("lng", place.longitude());

        String name = ((LocationPoint2) place).name;

        // lat and lng are always written; name is written only when it is non-empty.
        if (!StringUtils.isEmpty(name))
        {
            v.putString("name", name);
        }

        return buildPacket(time, 0, "destination", v);
    }

    public RuleFilter buildEta(long time, long etaTimestamp, long eta)
    {
        JsonValue v = new JsonValue(2);
        StringUtils.trace("eta");
        v.putLong("eta", eta);
        v.putLong("eta_ts", etaTimestamp);
        return buildPacket(time, 0, "eta", v);
    }

    public RuleFilter buildRoute(long time, UserSession trail)
    {
        JsonValue v = new JsonValue(2);

        // A null trail still produces a route packet, with a null points value.
        if (null != trail)
        {
            LocationList polyline = (LocationList) trail;
            int polylineSize = polyline.size();
            String route = null;

            // A trail with no points also puts a null points value.
            if (0 != polylineSize)
            {
                // About 20 characters are reserved per point for its "dlat,dlng " text.
                StringBuilder encoder = new StringBuilder(20 * polylineSize);
                Enumeration<Position> points = polyline.entries.elements();

                double pxLat = 0.0;
                double pxLng = 0.0;
                int count = 0;

                while (points.hasMoreElements())
                {
                    Coordinates pt = points.nextElement();
                    double pLat = pt.latitude();
                    double pLng = pt.longitude();

                    // Each coordinate is scaled by 1e6 and truncated before subtracting, so the
                    // deltas add back to the last point's exact scaled value without drift. The
                    // first point is measured from (0, 0). For example, (10.5, 20.25) followed by
                    // (10.5, 20.5) encode as "10500000,20250000 0,250000".
                    int dlat = (int) (pLat * 1E6) - (int) (pxLat * 1E6);
                    int dlng = (int) (pLng * 1E6) - (int) (pxLng * 1E6);

                    encoder.append(dlat).append(',').append(dlng);

                    // A space separates points, and none follows the last one.
                    if (count != (polylineSize - 1))
                    {
                        encoder.append(' ');
                    }

                    ++count;
                    pxLat = pLat;
                    pxLng = pLng;
                }

                route = encoder.toString();
            }

            StringUtils.trace("points");
            v.putString("points", route);

            // src and distance are sent only when they are non-zero.
            if (0 != polyline.capacity)
            {
                v.putLong("src", polyline.capacity);
            }

            if (0 != polyline.state)
            {
                v.putLong("distance", polyline.state);
            }
        }
        else
        {
            StringUtils.trace("points");
            v.putString("points", null);
        }

        return buildPacket(time, 0, "route", v);
    }

    public RuleFilter buildPacket(long time, long namespace, String type,
            RuleFilter content)
    {
        JsonValue v = new JsonValue(2);
        StringUtils.trace("t");
        v.putLong("t", time);
        // Every caller in this class passes 0 as the pid.
        v.putLong("pid", namespace);
        v.putString("n", type);
        v.putValue("v", content);
        return v;
    }

    public final RuleFilter buildTravelSettings(TravelMode mode)
    {
        // No mode, or mode 0, gives an empty JsonValue instead of an object with a type.
        if (null == mode)
        {
            return new JsonValue();
        }

        int travelMode = mode.mode;

        if (0 == travelMode)
        {
            return new JsonValue();
        }

        JsonValue v = new JsonValue(2);
        StringUtils.trace("type");
        String type;

        switch (travelMode)
        {
            case 1:
                type = "drive";
                break;
            case 2:
                type = "cycle";
                break;
            case 3:
                type = "walk";
                break;
            case 4:
                type = "airline";
                break;
            // Any other non-zero mode is sent as "default".
            default:
                type = "default";
                break;
        }

        StringUtils.trace(type);
        v.putString("type", type);
        RuleFilter modeSettings = mode.settings;

        // settings is optional and is passed through unchanged.
        if (null != modeSettings)
        {
            v.putValue("settings", modeSettings);
        }

        return v;
    }

    public RuleFilter buildTravelMode(long time, TravelMode mode)
    {
        StringUtils.trace("travel_mode");
        RuleFilter settings = buildTravelSettings(mode);
        return buildPacket(time, 0, "travel_mode", settings);
    }

    /*
     * Ticket actions
     */

    public void sendLocationUpdate(ExpiringRecord ticket, final String message,
            ItemVersion place)
    {
        JsonValue v = new JsonValue(1);
        // Both packets share one time, taken from the session's server clock rather than the clock
        // field.
        long time = ((Session2) context).serverClock.serverTime();

        if (!StringUtils.isEmpty(message))
        {
            v.addElement(buildMessage(time, message));
        }

        if (null != place)
        {
            v.addElement(buildDestination(time, place));
        }

        // Nothing is queued when the message is empty and no place is given.
        if (0 < v.size())
        {
            queue.enqueue(new TicketAppendRequest(context,
                    ((Ticket) ticket).ticketId, v), false, true);
        }
    }

    public void sendReply(ExpiringRecord notification, InviteContext invite)
    {
        // A type 0 invite is never sent. Its status is set to 8 (failed) and the notification is dispatched
        // at once.
        if ((((ShareTarget) invite).type == 0))
        {
            int resultType = 8;
            ((ShareTarget) invite).status = resultType;
            notification.onEvent(context, 4, 65536, notification);
            return;
        }

        AppConfig config = ((Session2) context).config;
        int maxNameLength = config.getMaxNameLength();

        String label = ((ShareTarget) invite).name;

        // Names longer than the configured maximum are cut. For example, with a maximum of 20, a
        // 25-character name keeps only its first 20 characters.
        if ((null != label) && (label.length() > maxNameLength))
        {
            ((ShareTarget) invite).name = StringUtils.substring(label, 0, maxNameLength);
        }

        ((Session2) context).getSentInvites().add(invite);

        // The invite is already in the session's sent list by the time the create request is
        // queued.
        CreateInviteRequest req = new CreateInviteRequest(notification, invite,
                context);
        queue.enqueue(req, false, true);
    }

    public void sendTravelMode(ExpiringRecord ticket, TravelMode mode)
    {
        StringUtils.trace("travel_mode");
        RuleFilter settings = buildTravelSettings(mode);
        long time = ((Session2) context).serverClock.serverTime();
        JsonValue v = new JsonValue(1);
        RuleFilter packet = buildPacket(time, 0, "travel_mode", settings);
        v.addElement(packet);
        // Unlike sendLocationUpdate, this always queues a request, even when the mode produced
        // empty settings.
        queue.enqueue(new TicketAppendRequest(context,
                ((Ticket) ticket).ticketId, v), false, true);
    }

    public void sendCompleted(ExpiringRecord ticket)
    {
        Log2.log(1,
                "[TicketProtocol.appendCompleted] Completing: "
                        + String.valueOf(((Ticket) ticket).ticketId));

        JsonValue v = new JsonValue(1);
        // The completed packet is stamped with the ticket's end time, not the server clock, and
        // carries true as its value.
        RuleFilter packet = buildPacket(((Ticket) ticket).endTime, 0,
                "completed", new JsonValue(true));
        v.addElement(packet);

        queue.enqueue(new TicketAppendRequest(context,
                ((Ticket) ticket).ticketId, v), false, true);
    }

    public void attach(MapHost context)
    {
        this.context = context;
        // Every later send depends on this queue and clock, and lastSyncTime restarts at 0.
        queue = ((Session2) context).jobQueue;
        clock = ((Session2) context).serverClock;
        lastSyncTime = 0;
    }
}
