/*
 * Holds a server-side invite trigger made of a circular geofence and an action, and converts it to
 * and from a JSON tree. writeTo builds an "event" object holding the type, invite code, the
 * initial and recurring flags and a "geo_circle" rule with center and radius. It puts that object
 * into the target beside an "action" object. readFrom reverses this, rebuilding the fence as a
 * LocationFix and the action as an HttpActionData. Trigger consumers see the fixed type 6 and
 * priority 1, with no ticket and no condition.
 */
package app.sync;

import app.core.Condition;
import app.core.Ticket;
import app.core.Trigger;
import app.device.StringUtils;
import app.location.api.Handler2;
import app.location.api.RuleFilter;
import app.location.api.Session;

/**
 * Trigger type 6, kept by the server: a geofence around a place that acts on an invite code. It
 * sends no ticket of its own and has no condition.
 */
public class GeoInvite implements Trigger {
    /**
     * Invite ID
     */
    public String id;

    /**
     *  Invite code
     */
    public String inviteCode;

    /**
     * The geofence
     */
    public Session geo;

    /**
     * The action of this invite
     */
    public LocationRecord action;

    /**
     * Whether the event is initial
     */
    public boolean initial;

    /**
     * Whether the event is recurring
     */
    public boolean recurring;


    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isSendFlag() {
        return false;
    }

    public Session getGeo() {
        return geo;
    }

    @Override
    public Ticket getTicket() {
        return null;
    }

    @Override
    public Condition getCondition() {
        return null;
    }

    public int getPriority() {
        return 1;
    }

    @Override
    public void writeTo( RuleFilter target, int flags ) {
        JsonValue event = new JsonValue( 2 );
        StringUtils.trace("type");

        // Each put below is guarded by this members check; if the map is null the key is skipped
        // silently instead of failing.
        if (event.members != null) {
            event.putString("type", "invite");
        }

        String code = this.inviteCode;
        if(event.members != null) {
            event.putString("invite_code", code);
        }

        boolean initial = this.initial;
        if(event.members != null) {
            event.putBoolean("initial", initial);
        }

        boolean recurring = this.recurring;
        if(event.members != null) {
            event.putBoolean("recurring", recurring);
        }

        JsonValue rule = new JsonValue( 2 );
        if(rule.members != null) {
            rule.putString("type", "geo_circle");
        }

        // Without a geofence the rule is still attached but carries only its "geo_circle" type,
        // with no center or radius.
        if(this.geo != null) {
            JsonValue center = new JsonValue( 2 );
            double lat = this.geo.latitude();
            if(center.members != null) {
                center.putDouble("lat", lat);
            }

            double lng = this.geo.longitude();
            if(center.members != null) {
                center.putDouble("lng", lng);
            }

            if(rule.members != null) {
                rule.members.put("center", center);
            }

            // The radius is read from the LocationFix field, so geo must be a LocationFix here or
            // the cast throws ClassCastException.
            double radius = ((LocationFix) this.geo).rds;
            if(rule.members != null) {
                rule.putDouble("radius", radius);
            }
        }

        if(event.members != null) {
            event.members.put("rule", rule);
        }

        // The target must be a JsonValue; "event" and "action" are placed side by side at its top
        // level.
        JsonValue root = (JsonValue) target;
        if(root.members != null) {
            root.members.put("event", event);
        }

        // An empty action object is still written when no action is set, so the "action" key is
        // present for readers either way.
        JsonValue actionData = new JsonValue( 2 );
        Handler2 action2 = this.action;
        if(action2 != null) {
            action2.writeTo(actionData, 0);
        }

        if(root.members != null) {
            root.members.put("action", actionData);
        }
    }

    @Override
    public void readFrom( RuleFilter source ) {
        StringUtils.trace("id");
        JsonValue root = (JsonValue)source;
        this.id = root.getString("id");

        RuleFilter eventData = root.getElement("event");
        if(eventData != null) {
            JsonValue event = (JsonValue)eventData;
            this.inviteCode = event.getString("invite_code");
            this.initial = event.getBoolean("initial");
            this.recurring = event.getBoolean("recurring");
            RuleFilter ruleData = event.getElement("rule");
            if(ruleData != null) {
                JsonValue rule = (JsonValue)ruleData;
                // A rule without "center" leaves geo unset.
                JsonValue center = (JsonValue)rule.getElement("center");
                // The radius is written and read back as a double.
                if(center != null) {
                    // The invite id is reused as the fence's id, and the constant 3.0 is passed
                    // through unchanged.
                    this.geo = new LocationFix(center.getDouble("lat"), center.getDouble("lng"), rule.getDouble("radius"), 3.0, this.id);
                }
            }
        }

        RuleFilter actionData = root.getElement("action");
        if(actionData != null) {
            // Any earlier action is replaced by a fresh HttpActionData, the only action type this
            // reader builds.
            this.action = new HttpActionData();
            this.action.readFrom(actionData);
        }
    }
}
