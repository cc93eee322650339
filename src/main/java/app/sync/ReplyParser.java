package app.sync;

import app.device.SortableVector;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;
import app.gogo.session.json.JsonTreeBuilder;

/**
 * Reads a ticket's "invites" array into invites, one ShareTarget per object. It is pushed at depth
 * 0 on the "invites" key, so the array is depth 1 and each invite object depth 2; the viewer lists
 * are kept as trees for InvitesRequest2.syncViewers.
 */
public class ReplyParser extends ResponseHolder
{
    public SortableVector<InviteContext> invites;
    public ShareTarget item;
    public JsonTreeBuilder viewerList;
    public JsonTreeBuilder viewingList;

    public ReplyParser(JsonSource callback, SortableVector<InviteContext> invites)
    {
        this.callback = callback;
        this.invites = invites;
    }

    @Override
    public boolean onKey(int depth, String key)
    {
        this.message = key;
        if ((2 == depth) && (null != item))
        {
            if (key.equals("viewer_users"))
            {
                viewerList = new JsonTreeBuilder(callback, depth);
                ((JsonParser) callback).pushContext(viewerList);
            }
            else if (key.equals("viewing_users"))
            {
                viewingList = new JsonTreeBuilder(callback, depth);
                ((JsonParser) callback).pushContext(viewingList);
            }
        }
        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        if (2 == depth)
        {
            item = new ShareTarget();
            viewerList = null;
            viewingList = null;
        }
        return true;
    }

    @Override
    public boolean onValue(int depth, JsonScanner scanner)
    {
        if ((2 != depth) || (null == item))
            return true;

        if (message.equals("id") || message.equals("code"))
            item.code = IdParser.normalize(scanner.readStringCopy(true));
        else if (message.equals("ticket_id"))
            item.sourceId = scanner.readStringCopy(true);
        else if (message.equals("type"))
            item.type = ShareTarget.parseChannel(scanner.readString(true));
        else if (message.equals("subtype"))
            item.subtype = scanner.readStringCopy(false);
        else if (message.equals("name"))
            item.name = scanner.readStringCopy(false);
        else if (message.equals("address"))
            item.address = scanner.readStringCopy(false);
        else if (message.equals("url"))
            item.url = scanner.readStringCopy(false);
        else if (message.equals("text"))
            item.text = scanner.readStringCopy(false);
        else if (message.equals("status"))
            item.status = ShareTarget.parseStatus(scanner.readString(true));
        else if (message.equals("created_time"))
            item.timestamp = scanner.getLong();
        else if (message.equals("last_view"))
            item.updateTime = scanner.getLong();
        else if (message.equals("viewers"))
            item.rank = (int) scanner.getLong();
        else if (message.equals("viewing"))
            item.priority = (int) scanner.getLong();
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if ((2 == depth) && (null != item))
        {
            InvitesRequest2.applyFilters(item, viewerList, viewingList);
            invites.addElement(item);
            item = null;
        }
        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        if (1 == depth)
            ((JsonParser) callback).popContext();
        return true;
    }
}
