package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

/**
 * Reads a group as the server sends it ({type:"group", id, name, members:[{id, invite}], next}): as
 * the reply of GroupRequest, or pushed by GroupEventsRequest when its events reply carries the whole
 * group. Each member becomes a PoiEntry holding the member id and the code of the ticket it shares.
 */
public class GroupResponse extends ResponseHolder
{
    public String name;
    /** The members the server lists, for CardContainer.onCardsLoaded. */
    public SortableVector<TicketStore> data = new SortableVector<TicketStore>();
    public PoiEntry member;

    @Override
    public boolean onValue(int level, JsonScanner scanner)
    {
        if (1 == level) {
            if (message.equals("result")) {
                title = scanner.readStringCopy(true);
            }
        } else if (2 == level) {
            if (message.equals("name")) {
                name = scanner.readStringCopy(true);
            } else if (message.equals("next") || message.equals("time")) {
                // the server's time of this state; the events that follow it are fetched from here
                timestamp = scanner.getLong();
            } else if (message.equals("error")) {
                detail = scanner.readStringCopy(true);
            } else if (message.equals("error_detail")) {
                hint = scanner.readStringCopy(true);
            }
        } else if ((4 == level) && (member != null)) {
            if (message.equals("id")) {
                member.id = scanner.readStringCopy(true);
            } else if (message.equals("invite")) {
                member.name = scanner.readStringCopy(true);
            }
        }
        return true;
    }

    @Override
    public boolean startObject(int level)
    {
        if (4 == level) {
            member = new PoiEntry();
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        if ((4 == level) && (member != null)) {
            if (!StringUtils.isEmpty(member.id)) {
                data.addElement(member);
            }
            member = null;
        } else if (level == depth) {
            ((JsonParser) callback).popContext();
        }
        return true;
    }
}
