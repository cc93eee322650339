/*
 * A server-side trigger read from and written to JSON records. readFrom fills the invite code,
 * flags, ETA threshold and an HTTP action from the nested event, rule and action objects, and
 * writeTo rebuilds that nesting. The Trigger queries return constants: type 7, no ticket, no
 * condition and no send flag.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.Handler2;
import app.location.api.RuleFilter;
import app.core.Condition;
import app.core.Trigger;
import app.core.Ticket;

/**
 * Trigger type 7, kept by the server: acts on an invite code when the ETA falls below
 * eta_threshold_ms. Stored as id, event (invite_code, initial, recurring, rule.eta_threshold_ms) and
 * action.
 */
public class InviteEvent implements Trigger
{
    /**
     * readFrom fills this only when the record has an action object; otherwise it keeps its
     * previous value.
     */
    public LocationRecord action;

    public boolean recurring;
    public long etaThresholdMs;
    public boolean initial;

    public String inviteCode;
    public String id;

    /*
     * Interface Trigger
     */

    /** @see app.core.Trigger#getId() */
    @Override
    public String getId()
    {
        return id;
    }

    /** @see app.core.Trigger#getTicket() */
    @Override
    public Ticket getTicket()
    {
        return null;
    }

    /** @see app.core.Trigger#getCondition() */
    @Override
    public Condition getCondition()
    {
        return null;
    }

    /**
     * @see app.core.Trigger#getType()
     */
    @Override
    public int getType()
    {
        return 7;
    }

    /**
     * @see app.core.Trigger#isSendFlag()
     */
    @Override
    public boolean isSendFlag()
    {
        return false;
    }

    @Override
    public void readFrom(RuleFilter record)
    {
        StringUtils.trace("id");

        JsonValue v = (JsonValue) record;
        id = v.getString("id");
        RuleFilter eventHeader = v.getElement("event");
        // A record without an event object leaves the invite code, flags and threshold as they
        // were. A missing rule object leaves the threshold unchanged in the same way.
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
            // The action is always parsed as an HttpActionData, whatever the record holds.
            this.action = new HttpActionData();
            this.action.readFrom(action);
        }
    }

    @Override
    public void writeTo(RuleFilter record, int type)
    {
        JsonValue v = (JsonValue) record;

        // writeTo adds the type tags "invite" and "eta", which readFrom does not read back.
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

        JsonValue a = new JsonValue(2);
        Handler2 actionParam = action;
        // An unset action still writes an empty action object rather than leaving the key out.
        if (actionParam != null)
        {
            actionParam.writeTo(a, 0);
        }
        v.putValue("action", a);

    }
}
