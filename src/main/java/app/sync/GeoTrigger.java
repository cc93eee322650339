package app.sync;

import app.core.Condition;
import app.core.Ticket;
import app.core.Trigger;
import app.location.api.Coordinates;
import app.location.api.RuleFilter;
import app.location.api.Session;

/**
 * Trigger type 1: a geofence of radius metres around a point, that fires on entering it
 * (transition 1) or on leaving it (transition 2). Its region is the geofence the proximity
 * provider watches; the region carries the trigger's id. Stored as the base trigger plus "region"
 * and "trns".
 */
public class GeoTrigger implements Trigger
{
    public TicketMessage event;
    public LocationFix region;
    public int transition;

    public GeoTrigger()
    {
        event = new TicketMessage(1);
        region = new LocationFix(0, 0, 0, 3.0, event.id);
    }

    public GeoTrigger(String name, boolean sendFlag, Ticket ticket, Coordinates center, double radius, int transition)
    {
        event = new TicketMessage(1, name, sendFlag);
        event.ticket = ticket;
        region = new LocationFix(center.latitude(), center.longitude(), radius, 3.0, event.id);
        this.transition = transition;
    }

    public Session getPoint()
    {
        return region;
    }

    /**
     * 1 enter, 2 exit: the TriggersManager event (1 entered, 2 left) that fires it.
     */
    public int getMask()
    {
        return transition;
    }

    @Override
    public String getId()
    {
        return event.id;
    }

    @Override
    public int getType()
    {
        return event.type;
    }

    @Override
    public Ticket getTicket()
    {
        return event.ticket;
    }

    @Override
    public boolean isSendFlag()
    {
        return event.sendFlag;
    }

    @Override
    public Condition getCondition()
    {
        return event.getCondition();
    }

    @Override
    public void readFrom(RuleFilter source)
    {
        event.readFrom(source);
        JsonValue json = (JsonValue) source;
        RuleFilter stored = json.getElement("region");
        if (stored != null) {
            region.readFrom(stored);
        }
        region.id = event.id;
        transition = (int) json.getLong("trns");
    }

    @Override
    public void writeTo(RuleFilter destination, int flags)
    {
        event.writeTo(destination, flags);
        JsonValue stored = new JsonValue(2);
        region.writeTo(stored, flags);
        JsonValue json = (JsonValue) destination;
        json.putValue("region", stored);
        json.putLong("trns", transition);
    }
}
