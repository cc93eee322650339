/*
 * Fetches an invite by its code, builds the URL from the flags, and applies whichever of two
 * payloads comes back. A ticket invite updates the holder's position and the ticket fields, then
 * either merges into a polled ticket or is attached to a user found or added through the user
 * manager. A ticket request is announced on the host as event 1/2097152. Whatever the outcome, the
 * optional callback gets event type 2 with flag 1 on an "ok" result or flag 2 otherwise, carrying
 * the invite code.
 */
package app.sync;

import app.core.Assignment;
import app.core.EventSource;
import app.core.Invite;
import app.device.StringUtils;
import app.location.api.Position;
import app.location.api.RuleFilter;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import java.util.Vector;

public class InviteRequest
        extends BaseRequest {

    public MapHost context;
    public String inviteCode;
    public int eventType;
    public int successFlag;
    public EventSource callback;
    public int failFlag;
    /**
     * Bit 1 requests only the properties path; bit 2 starts tracking after attaching the role.
     */
    public int flags;
    public boolean propertiesOnly;
    public boolean removeExisting;
    public Invite invite;
    public InviteState state;
    /**
     * While true, no "limit=0" is added to the URL.
     */
    public boolean useLimit;
    /**
     * A non-zero value is sent as the next= cursor.
     */
    public long nextToken;
    public boolean fullTrail;
    /** The ticket a poll fetches again from its cursor (BatchSyncManager.PollTask), else null. */
    public ExpiringRecord watched;

    public InviteRequest(MapHost context, String code,
                         EventSource callback, int flags, Invite invite) {
        this.context = context;
        this.inviteCode = code;
        this.callback = callback;
        this.eventType = 2;
        this.successFlag = 1;
        this.failFlag = 2;
        this.flags = flags;
        this.invite = invite;
        this.useLimit = true;
        this.propertiesOnly = (this.flags & 1) != 0;
        this.removeExisting = (this.flags & 2) != 0;
        this.nextToken = 0;
        RuleFilter config = ((Session2) this.context).config.store;
        StringUtils.trace("g.tkTrmEn");
        // Read once, when the request is built: "full_trail=true" is added to the URL only when
        // this value is false.
        this.fullTrail = ((JsonValue) config).getBoolean("g.tkTrmEn");
        this.state = new InviteState();
        this.request = this.state;
    }

    /**
     * Tracks whether a query string has opened: '?' (63) until the first parameter, then '&' (38).
     * For example, with code "abc", useLimit false, nextToken 5 and fullTrail false, the URL is
     * "invites/abc?limit=0&next=5&full_trail=true" and the result is true. In properties mode the
     * limit and cursor are never added, so the result is "invites/abc/properties?full_trail=true".
     */
    @Override
    public boolean appendTo(StringBuilder output) {
        output.append("invites/");
        output.append(this.inviteCode);
        // 63 is '?', 38 is '&'
        int conjunction = 63;
        if (this.propertiesOnly) {
            output.append("/properties");
        } else {
            if (!this.useLimit) {
                output.append("?limit=0");
                conjunction = 38;
            }
            if (0 != this.nextToken) {
                output.append((char) conjunction);
                conjunction = 38;
                output.append("next=");
                output.append(this.nextToken);
            }
        }
        if (!this.fullTrail) {
            output.append((char) conjunction);
            output.append("full_trail=true");
            conjunction = 38;
        }
        return 38 == conjunction;
    }

    @Override
    public boolean isReady() {
        boolean handled = false;
        if (this.state.title.equals("ok")) {
            if (this.state.ticketInvite != null) {
                handled = handleInviteTicket();
            } else if (this.state.ticketRequest != null) {
                handled = handleRequestTicket();
            }
            // The success event is sent even when neither payload was present, and in that case
            // handled stays false.
            if (this.callback != null && this.successFlag != 0) {
                this.callback.onEvent(this.context, this.eventType, this.successFlag, this.inviteCode);
            }
        } else {
            handled = reportFailure();
        }
        return handled;
    }

    public boolean reportFailure() {
        if (this.callback != null) {
            this.callback.onEvent(this.context, this.eventType, this.failFlag, this.inviteCode);
        }
        return false;
    }

    @Override
    public void cancel() {
        this.state = new InviteState();
        this.request = this.state;
    }

    /**
     * Sets the holder's position to the ticket's last location, copies the invite code into both
     * code and ticketId, and refreshes the state at server time. It then passes the code to the
     * reply's recipients and keeps a non-empty reference. In properties mode cutoffBase is reset
     * to 0, and the 1/1048576 event is skipped when the user already holds a ticket with this
     * code. Every path returns true.
     */
    public boolean handleInviteTicket() {
        ProviderPair entry;
        Channel2 manager = ((Session2) this.context).getUserManager();
        TripParser service = this.state.ticketInvite;
        Session3 buddy = service.session;
        Ticket ticket = (Ticket) service.state;
        LocationList locations = (LocationList) ticket.locations;
        if (locations.size() > 0) {
            Position position = locations.entries.getLast();
            ((TicketSync) buddy).location = position;
        }
        ticket.code = this.inviteCode;
        ticket.ticketId = this.inviteCode;
        ticket.updateStateAt(((Session2) this.context).getServerTime());
        ExpiringRecord reply = this.state.ticketInvite.reply;
        if (reply != null) {
            notifyInvitees(reply);
        }
        String reference = this.state.ticketInvite.reference;
        if (!StringUtils.isEmpty(reference)) {
            ticket.reference = reference;
        }
        // A poll's reply goes into the ticket it polls; its holder is known, so no user is added.
        if (this.watched != null) {
            return mergeWatched(ticket);
        }
        UserManager users = (UserManager) manager;
        Session3 added = users.findOrAddUser(buddy);
        // No user resolved means there is nothing to attach, but the invite still counts as
        // handled.
        if (added == null) {
            return true;
        }
        entry = new ProviderPair(added, ticket, this.invite);
        if (this.propertiesOnly) {
            ticket.cutoffBase = 0;
            String vector = this.inviteCode;
            if (((TicketSync) added).findTicket(vector) != null) {
                return true;
            }
            this.context.onEvent(this.context, 1, 1048576, entry);
        } else {
            users.attachRole(entry);
            // With flag bit 2, tracking starts on the assignment found for the user's
            // id (owner), if there is one.
            if (this.removeExisting) {
                Assignment vector2 = users.findUserByName(((TicketSync) added).owner);
                if (vector2 != null) {
                    users.startTracking(vector2);
                }
            }
        }
        return true;
    }

    /**
     * A poll's reply: the watched ticket takes the end time and the cursor, its track the rows
     * since the last poll, its holder the newest position, and its listeners hear of it (4/128,
     * as of own fixes).
     */
    public boolean mergeWatched(Ticket update) {
        Ticket ticket = (Ticket) this.watched;
        Session2 session = (Session2) this.context;
        long now = session.getServerTime();
        // Zero in the update means no value, so cutoffBase and endTime are only overwritten by
        // non-zero values, and endTime only when it changes.
        if (0 != update.cutoffBase) {
            ticket.cutoffBase = update.cutoffBase;
        }
        if (0 != update.endTime && update.endTime != ticket.endTime) {
            ticket.setEventTime(update.endTime, true);
        }
        ticket.updateStateAt(now);
        LocationList track = (LocationList) ticket.locations;
        // Rows are merged before expired ones are removed, so incoming rows are trimmed by the
        // same rules as old ones.
        track.mergeFrom(update.locations, now);
        track.removeExpired(now, false, session.config.getMaxTicketDuration());
        // The newest row is the position of the user who holds the ticket.
        if (((LocationList) update.locations).size() > 0) {
            ((TicketSync) ticket.getActiveSource()).location = ((LocationList) update.locations).entries.getLast();
            ticket.onEvent(this.context, 4, 128, ticket);
        }
        return true;
    }

    /**
     * Stamps the invite code on the requested ticket and takes the handler's name as the reference
     * when it is non-empty. It passes the code to the ticket's recipients, then announces a
     * user-and-ticket pair on the host as event 1/2097152.
     */
    public boolean handleRequestTicket() {
        Channel2 manager = ((Session2) this.context).getUserManager();
        RouteHandler handler = this.state.ticketRequest;
        Session3 buddy = handler.profile;
        ExpiringRecord events = handler.event;
        String str = this.inviteCode;
        ((Ticket) events).code = str;
        String str2 = handler.name;
        if (!StringUtils.isEmpty(str2)) {
            ((Ticket) events).reference = str2;
        }
        notifyInvitees(events);
        Session3 added = ((UserManager) manager).findOrAddUser(buddy);
        ProviderPair entry = new ProviderPair(added, events, this.invite);
        this.context.onEvent(this.context, 1, 2097152, entry);
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public void notifyInvitees(ExpiringRecord ticket) {
        Vector recipients = ((Ticket) ticket).records;
        // A null recipient list counts as empty, so nothing is sent.
        int length = recipients == null ? 0 : recipients.size();
        for (int i = 0; i < length; i++) {
            ShareTarget member = (ShareTarget) recipients.elementAt(i);
            member.setMessage(this.inviteCode);
        }
    }

    /**
     * Parses the response in the same way as the group-events state: "result" at depth 1, then at
     * depth 2 "type" chooses a TripParser or a RouteHandler, which is pushed onto the parser.
     */
    public static class InviteState extends ResponseHolder {
        public TripParser ticketInvite;
        public RouteHandler ticketRequest;

        public InviteState() {
        }

        @Override
        public boolean onValue(int context, JsonScanner parser) {
            if (1 == context) {
                if (this.message.equals("result")) {
                    this.title = parser.readStringCopy(true);
                }
            } else if (context == 2) {
                if (this.message.equals("type")) {
                    String jVar = parser.readString(true);
                    if (jVar.equals("ticket_invite")) {
                        this.ticketInvite = new TripParser(this.callback, 2);
                        ((JsonParser) this.callback).pushContext(this.ticketInvite);
                    } else if (jVar.equals("ticket_request")) {
                        this.ticketRequest = new RouteHandler(this.callback, 2);
                        ((JsonParser) this.callback).pushContext(this.ticketRequest);
                    } else {
                        // Any other payload type turns the result into "failure", with
                        // "invite_code" as the detail, which makes isReady report the failure.
                        StringUtils.trace("failure");
                        this.title = "failure";
                        this.detail = "invite_code";
                    }
                } else if (this.message.equals("time")) {
                    this.timestamp = parser.getLong();
                } else if (this.message.equals("error")) {
                    this.detail = parser.readStringCopy(true);
                } else if (this.message.equals("error_detail")) {
                    this.hint = parser.readStringCopy(true);
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int context) {
            if (1 == context) {
                ((JsonParser) this.callback).popContext();
            }
            return true;
        }
    }

}
