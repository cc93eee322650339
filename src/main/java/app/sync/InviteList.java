/*
 * Collects invites during a streaming JSON parse. startObject for type 4 begins a fresh Invite,
 * and onValue for type 4 fills type, member or invite according to the current key in message. For
 * type 2, a numeric next is read into nextCursor. endObject for type 4 keeps the invite, and for
 * type 2 it pops the parser's context.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.location.api.Component;

public class InviteList extends ResponseHolder
{
    public static class Invite extends InviteData
    {
    }

    public InviteList()
    {
        nextCursor = 0;
        invites = new SortableVector<InviteData>();
    }

    @Override
    public boolean onValue(int type, JsonScanner in)
    {
        // "key" holds the name of the value being parsed:
        switch (type)
        {
            case 2:
                if (message.equals("next"))
                {
                    nextCursor = in.getLong();
                }
                break;

            case 4:
                if (message.equals("type"))
                {
                    current.type = in.readStringCopy(true);
                }
                else if (message.equals("member"))
                {
                    current.member = in.readStringCopy(true);
                }
                else if (message.equals("invite"))
                {
                    current.invite = in.readStringCopy(true);
                }
                break;
        }

        return true;
    }

    @Override
    public boolean endObject(int type)
    {
        switch (type)
        {
            case 2:
                ((JsonParser)callback).popContext();
                break;

            case 4:
                // An invite without a type is dropped, so member and invite values alone do not
                // add an entry.
                if (!StringUtils.isEmpty(current.type))
                {
                    invites.addElement(current);
                }
                break;
        }

        return true;
    }

    @Override
    public boolean startObject(int type)
    {
        // Create new object:
        switch (type)
        {
            case 4:
                current = new Invite();
                // An entry with no invite key still holds "" instead of null.
                current.invite = "";
                break;
        }

        return true;
    }

    public static class InviteData implements Component
    {
        public String type;
        public String member;
        public String invite;
    }

    public SortableVector<InviteData> invites;
    public long nextCursor;

    public InviteData current;
}
