/*
 * Implements Trigger with plain fields and gives each new instance a fresh UUID id. readFrom
 * copies type, asnd, id and name from a JsonValue and builds a Ticket from "tckt" when that key is
 * present. writeTo writes the same keys, skipping an empty id or name. It writes the ticket only
 * when the destination has a members table.
 */
package app.sync;

import app.core.Condition;
import app.core.Trigger;
import app.core.Ticket;
import app.device.DeviceInfo;
import app.device.StringUtils;
import app.location.api.Handler2;
import app.location.api.RuleFilter;
import java.util.Hashtable;

/**
 * The part every trigger has, stored in JSON under the keys type, asnd (send the ticket when it
 * fires), id, name and tckt (the ticket to send). It has no condition.
 */
public class TicketMessage implements Trigger
{
    public String id;
    public String name;
    public int type;
    public boolean sendFlag;

    public Ticket ticket;

    @Override
    public int getType()
    {
        return this.type;
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    @Override
    public boolean isSendFlag()
    {
        return this.sendFlag;
    }

    @Override
    public Condition getCondition()
    {
        return null;
    }

    @Override
    public Ticket getTicket()
    {
        return this.ticket;
    }

    public TicketMessage(int type)
    {
        this.id = DeviceInfo.newUuid();
        this.type = type;
    }

    public TicketMessage(int type, String name, boolean sendFlag)
    {
        this.type = type;
        this.id = DeviceInfo.newUuid();
        this.name = name;
        this.sendFlag = sendFlag;
    }

    @Override
    public void readFrom(RuleFilter source)
    {
        StringUtils.touch("type");

        JsonValue json = (JsonValue)source;

        this.type = (int)json.getLong("type");
        this.sendFlag = json.getBoolean("asnd");

        this.id = json.getString("id");
        this.name = json.getString("name");

        RuleFilter data;

        data = json.getElement("tmc");

        data = json.getElement("tckt");
        if (null != data)
        {
            // The ticket starts from createTicket with zero and nulls and is then filled from the
            // "tckt" element.
            ExpiringRecord t = (ExpiringRecord)app.shared.Helpers.createTicket(0L, null, null);

            t.readFrom(data);

            this.ticket = t;
        }
    }

    @Override
    public void writeTo(RuleFilter destination, int cap)
    {
        StringUtils.touch("type");

        JsonValue json = (JsonValue)destination;

        json.putLong("type", this.type);
        json.putBoolean("asnd", this.sendFlag);

        if (!StringUtils.isEmpty(this.id))
        {
            json.putString("id", this.id);
        }

        if (!StringUtils.isEmpty(this.name))
        {
            json.putString("name", this.name);
        }

        if (null != this.ticket)
        {
            Handler2 serializer = (ExpiringRecord)this.ticket;
            JsonValue ticketJson = new JsonValue(2);

            serializer.writeTo(ticketJson, cap);

            Hashtable members = json.members;
            // The nested ticket object goes straight into the members table. When that table is
            // null, the ticket is left out.
            if (null != members)
            {
                members.put("tckt", ticketJson);
            }
        }
    }
}
