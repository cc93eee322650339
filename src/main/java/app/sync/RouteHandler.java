/*
 * Builds a Ticket and its sender profile from one streamed JSON subtree, acting as a parser
 * context. Keys are remembered in onKey, and each value is routed by nesting depth: depth 2 gives
 * the reference, depth 3 the sender and ticket fields, and depth 4 the fields of a destination or
 * recipient object. When a depth-4 object ends, it becomes the ticket's destination or a recipient
 * record. When the object at targetLevel ends, the parser context is popped.
 */
package app.sync;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;
import app.gogo.session.json.NoOpJsonHandler;

public class RouteHandler extends NoOpJsonHandler {
    public String address;
    public String currentTag;
    public ExpiringRecord event;
    public boolean isDestination;
    public boolean isRecipient;
    public double lat;
    public double lng;
    public String name;
    public JsonSource parent;
    public Session3 profile;
    public String reference;
    public int targetLevel;
    public String type;

    /**
     * targetLevel is the depth whose closing object ends this handler's work; profile and event
     * start empty and fill as values arrive.
     */
    public RouteHandler(JsonSource parent, int nodeType) {
        this.parent = parent;
        this.targetLevel = nodeType;
        this.profile = new TicketSync();
        this.event = new Ticket(false);
        this.isDestination = false;
        this.isRecipient = false;
        // Coordinates start as NaN, so a destination closed before any lat or lng was read carries
        // NaN rather than 0.
        this.lat = Double.NaN;
        this.lng = Double.NaN;
    }

    @Override
    public boolean onKey(int state, String key) {
        this.currentTag = key;
        return true;
    }

    @Override
    public boolean onValue(int state, JsonScanner scanner) {
        switch (state) {
            // Only the reference is read at depth 2; other keys there are skipped.
            case 2:
                if (this.currentTag.equals("reference")) {
                    this.reference = scanner.readStringCopy(true);
                }
                break;
            // Depth 3 fills the sender profile from id, name and avatar, and the ticket from
            // duration, end_time and message.
            case 3:
                if (this.currentTag.equals("id")) {
                    ((TicketSync) this.profile).owner = scanner.readStringCopy(true);
                } else if (this.currentTag.equals("name")) {
                    ((TicketSync) this.profile).nickname = scanner.readStringCopy(false);
                } else if (this.currentTag.equals("avatar")) {
                    ((ImageRequest) ((TicketSync) this.profile).avatar).key = scanner.readStringCopy(false);
                } else if (this.currentTag.equals("duration")) {
                    ((Ticket) this.event).setDuration(scanner.getLong());
                } else if (this.currentTag.equals("end_time")) {
                    ((Ticket) this.event).setEventTime(scanner.getLong(), true);
                } else if (this.currentTag.equals("message")) {
                    ((Ticket) this.event).message = scanner.readStringCopy(false);
                }
                break;
            // Depth 4 collects one place or recipient into the handler's own fields, which are
            // held until endObject builds the record.
            case 4:
                if (this.currentTag.equals("name")) {
                    this.name = scanner.readStringCopy(false);
                } else if (this.currentTag.equals("lat")) {
                    this.lat = scanner.getDouble();
                } else if (this.currentTag.equals("lng")) {
                    this.lng = scanner.getDouble();
                } else if (this.currentTag.equals("type")) {
                    this.type = scanner.readStringCopy(true);
                } else if (this.currentTag.equals("address")) {
                    this.address = scanner.readStringCopy(false);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean endMember(int state) {
        return true;
    }

    @Override
    public boolean startObject(int state) {
        // Each depth-4 object clears name, address and type, so a recipient without one does not
        // take the previous object's value.
        if (4 == state) {
            this.name = null;
            this.address = null;
            this.type = null;
            // The key that opened the object decides its role; an object under any other key keeps
            // the previous object's flags.
            if (this.currentTag.equals("destination")) {
                this.isDestination = true;
                this.isRecipient = false;
            } else if (this.currentTag.equals("recipient")) {
                this.isDestination = false;
                this.isRecipient = true;
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int state) {
        // A destination replaces the ticket's destination, while each recipient adds one
        // ShareTarget whose channel is parsed from type; closing the targetLevel object hands
        // parsing back to the outer context.
        if (4 == state) {
            if (this.isDestination) {
                ((Ticket) this.event).destination = new LocationPoint2(this.lat, this.lng, this.name);
            } else if (this.isRecipient) {
                ((Ticket) this.event).addRecord(new ShareTarget(ShareTarget.parseChannel(this.type), null, this.name, this.address));
            }
        } else if (state == this.targetLevel) {
            ((JsonParser) this.parent).popContext();
        }
        return true;
    }
}
