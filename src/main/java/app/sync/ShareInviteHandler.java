/*
 * Fills a Ticket record from a streamed invite response. onKey remembers the latest key. Nested
 * handlers take over the "invites" array and the "destination" object. Top-level scalar values set
 * message, duration, no_reply and scenario. When the top-level object closes, the collected
 * invites are added to the record and the parser context is popped.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;

/**
 * Streaming JSON handler that fills a reply Ticket from an invite response; depth 1 is the
 * top-level object.
 */
public class ShareInviteHandler extends ResponseHolder
{
    public ExpiringRecord target;
    /**
     * Filled by the PlaceHandler pushed for "invites". These are added to the target only at
     * endObject on depth 1.
     */
    public SortableVector<InviteContext> invites;

    public ShareInviteHandler(JsonSource owner, ExpiringRecord target)
    {
        this.callback = owner;
        this.target = target;

        this.invites = new SortableVector<InviteContext>();
    }

    @Override
    public boolean onKey(int depth, String key)
    {
        // Keeps the latest key at any depth. startObject and onValue read it to tell which member
        // a value belongs to.
        this.message = key;
        if ((1 == depth) && this.message.equals("invites"))
        {
            JsonParser parser = (JsonParser)this.callback;
            parser.pushContextAt(new PlaceHandler(this.callback, this.invites), 1);
        }

        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        // An object opened at depth 2 right after the key "destination" is parsed by a PlaceItem
        // that reports back to this handler.
        if ((2 == depth) && this.message.equals("destination"))
        {
            JsonParser parser = (JsonParser)this.callback;
            StringUtils.touchObject(this);
            parser.pushContextAt(new PlaceItem(this.callback, this), 1);
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        JsonParser parser;
        if (1 == depth)
        {
            int num = this.invites.size();

            for (int i = 0; i < num; i++)
            {
                InviteContext invite = (InviteContext) this.invites.elementAt(i);

                ((Ticket)this.target).addRecord(invite);
            }

            parser = (JsonParser)this.callback;
            parser.popContext();
        }

        return true;
    }

    @Override
    public boolean onValue(int depth, JsonScanner data)
    {
        if (1 == depth)
        {
            if (this.message.equals("message"))
            {
                ((Ticket)this.target).message = data.readStringCopy(false);
            }
            else if (this.message.equals("duration"))
            {
                ((Ticket)this.target).setDuration(data.getLong());
            }
            else if (this.message.equals("no_reply"))
            {
                boolean noReply = data.booleanValue;
                Ticket record = (Ticket)this.target;

                // only applied while the record has no owner, id or code
                if ((null == record.owner) && StringUtils.isEmpty(record.ticketId) && StringUtils.isEmpty(record.code))
                {
                    record.noReply = noReply;
                }
            }
            else if (this.message.equals("scenario"))
            {
                String scenario = data.readStringCopy(true);
                Ticket record = (Ticket)this.target;

                // Same guard as no_reply: a record that already has an owner, ticket id or code
                // keeps its scenario.
                if ((null == record.owner) && StringUtils.isEmpty(record.ticketId) && StringUtils.isEmpty(record.code))
                {
                    record.scenario = scenario;
                }
            }
        }
        return true;
    }
}
