package app.sync;

import app.device.StringUtils;
import app.location.api.Handler2;
import app.location.api.RuleFilter;
import app.model.EventPayload;
import app.model.Style;
import app.core.Ticket;

/**
 * Invite payload stored as id, event (invite_code, initial, recurring, rule.eta_threshold_ms) and
 * action.
 */
public class InviteEvent implements EventPayload
{
    public LocationRecord action;

    public boolean recurring;
    public long etaThresholdMs;
    public boolean initial;

    public String inviteCode;
    public String id;

    /*
     * Interface EventPayload
     */

    /** @see app.model.EventPayload#getId() */
    @Override
    public String getId()
    {
        return id;
    }

    /** @see app.model.EventPayload#getContent() */
    @Override
    public Ticket getContent()
    {
        return null;
    }

    /** @see app.model.EventPayload#getStyle() */
    @Override
    public Style getStyle()
    {
        return null;
    }

    /**
     * @see app.model.EventPayload#getType()
     */
    @Override
    public int getType()
    {
        // Always type 7, with no content or style.
        return 7;
    }

    /**
     * @see app.model.EventPayload#isSilent()
     */
    @Override
    public boolean isSilent()
    {
        return false;
    }

    @Override
    public void readInvite(RuleFilter record)
    {
        StringUtils.trace("id");

        JsonValue v = (JsonValue) record;
        id = v.getString("id");
        RuleFilter eventHeader = v.getElement("event");
        // A missing event or rule leaves the previous values in place.
        if (eventHeader != null)
        {
            JsonValue e = (JsonValue) eventHeader;
            inviteCode = e.getString("invite_code");
            initial = e.getBoolean("initial");
            recurring = e.getBoolean("recurring");

            RuleFilter etaHeader = e.getElement("rule");
            if (etaHeader != null)
            {
                JsonValue r = (JsonValue) etaHeader;
                etaThresholdMs = r.getLong("eta_threshold_ms");
            }
        }

        RuleFilter action = v.getElement("action");
        if (action != null)
        {
            // action is replaced only when the record has one. Otherwise the earlier action stays.
            this.action = new HttpActionData();
            this.action.readFrom(action);
        }
    }

    @Override
    public void writeInvite(RuleFilter record, int type)
    {
        // Writes the event type "invite" and rule type "eta". id is not written here.
        JsonValue v = (JsonValue) record;

        JsonValue e = new JsonValue(2);
        StringUtils.trace("type");
        e.putString("type", "invite");
        String inviteParam = inviteCode;
        e.putString("invite_code", inviteParam);
        boolean initialFlag = initial;
        e.putBoolean("initial", initialFlag);
        boolean recurringFlag = recurring;
        e.putBoolean("recurring", recurringFlag);

        JsonValue r = new JsonValue(2);
        r.putString("type", "eta");
        long etaParam = etaThresholdMs;
        r.putLong("eta_threshold_ms", etaParam);
        e.putValue("rule", r);

        v.putValue("event", e);

        // An action object is always written, and it is empty when no action is set.
        JsonValue a = new JsonValue(2);
        Handler2 actionParam = action;
        if (actionParam != null)
        {
            actionParam.writeTo(a, 0);
        }
        v.putValue("action", a);

    }
}
