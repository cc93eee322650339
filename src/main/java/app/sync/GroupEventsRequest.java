/*
 * Fetches a group's events from "groups/<id>/events?next=<token>" and applies them to a
 * CardContainer. The response is parsed by GroupEventsState: a "group" payload replaces the group
 * state through GroupRequest.applyState, and an "events" payload is replayed one event at a time
 * as card additions, removals and updates. cancel swaps in a fresh parser state so a retry starts
 * empty.
 */
package app.sync;

import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

public class GroupEventsRequest extends BaseRequest {

    public MapHost context;
    public CardContainer provider;
    public String groupId;
    public long nextToken;
    public GroupEventsState state;

    public GroupEventsRequest(MapHost context, CardContainer provider) {
        this.context = context;
        this.provider = provider;
        this.groupId = provider.getGroupId();
        // The container's id serves as the next= cursor for this fetch.
        this.nextToken = provider.getId();
        this.state = new GroupEventsState();
        // Keeps request and state on the same holder, so the parser fills the object that isReady
        // reads.
        this.request = this.state;
    }

    @Override
    public boolean appendTo(StringBuilder sb) {
        sb.append("groups/");
        sb.append(this.groupId);
        sb.append("/events?next=");
        sb.append(this.nextToken);
        // True means that a query string is already open, as "?next=" is here.
        return true;
    }

    @Override
    public boolean isReady() {
        // Any result other than "ok", including the "failure" set for an unknown payload type,
        // reports not ready and applies nothing.
        if (!this.state.title.equals("ok")) {
            return false;
        }
        // A group payload takes precedence, and any events alongside it are ignored. Events apply
        // only while the container has a parent.
        if (this.state.group != null) {
            GroupRequest.applyState(this.context, this.provider, this.state.group);
        } else if (this.state.events != null && this.provider.getParent() != null) {
            // The cursor is stored before the events are replayed, so the next request continues
            // after this batch.
            this.provider.setTimestamp(this.state.events.nextCursor);
            int size = this.state.events.invites.size();
            for (int i = 0; i < size; i++) {
                InviteList.InviteData data = (InviteList.InviteData) this.state.events.invites.elementAt(i);
                // Each event is handled by its type. "join" always adds a new card, with the
                // member as id and the invite as name. "leave" removes the card only when one
                // exists. "invite" and "swap" add a card or update the existing one. Any other
                // type is skipped. For example, [join A, swap A] adds A, then updates A's invite.
                if (data.type.equals("join")) {
                    Log2.log(3, new StringBuilder()
                            .append("[GroupEvent.join] Group: ")
                            .append(this.groupId)
                            .append(" User: ")
                            .append(data.member)
                            .append(" Invite: ")
                            .append(data.invite)
                            .toString());
                    PoiEntry card = new PoiEntry();
                    card.id = data.member;
                    card.name = data.invite;
                    this.provider.addCard(card);
                } else if (data.type.equals("leave")) {
                    Log2.log(3, new StringBuilder()
                            .append("[GroupEvent.leave] Group: ")
                            .append(this.groupId)
                            .append(" User: ")
                            .append(data.member)
                            .toString());
                    TicketStore store = (TicketStore) this.provider.findCard(data.member);
                    if (store != null) {
                        this.provider.removeCard(store);
                    }
                } else if (data.type.equals("invite")
                        || data.type.equals("swap")) {
                    Log2.log(3, new StringBuilder()
                            .append("[GroupEvent.")
                            .append(data.type)
                            .append("] Group: ")
                            .append(this.groupId)
                            .append(" User: ")
                            .append(data.member)
                            .append(" Invite: ")
                            .append(data.invite)
                            .toString());
                    TicketStore store2 = (TicketStore) this.provider
                            .findCard(data.member);
                    if (store2 == null) {
                        PoiEntry card = new PoiEntry();
                        card.id = data.member;
                        card.name = data.invite;
                        this.provider.addCard(card);
                    } else {
                        this.provider.updateCard(store2, data.invite);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void cancel() {
        // A fresh holder drops anything parsed by an earlier attempt.
        this.state = new GroupEventsState();
        this.request = this.state;
    }

    /**
     * Streaming parser callbacks for the response. The top level gives "result", and inside it
     * "type" picks the payload parser, which is pushed onto the JsonParser to read the rest.
     */
    public static class GroupEventsState
            extends ResponseHolder {
        public GroupResponse group;
        public InviteList events;

        public GroupEventsState() {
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
                    if (jVar.equals("group")) {
                        this.group = new GroupResponse();
                        this.group.callback = this.callback;
                        // The group parser is set to depth 2, matching the level at which the type
                        // was read.
                        this.group.setDepth(2);
                        ((JsonParser) this.callback).pushContext(this.group);
                    } else if (jVar.equals("events")) {
                        this.events = new InviteList();
                        this.events.callback = this.callback;
                        ((JsonParser) this.callback).pushContext(this.events);
                    } else {
                        // An unknown payload type marks the whole response as a failure, with
                        // "group" as the detail.
                        StringUtils.trace("failure");
                        this.title = "failure";
                        this.detail = "group";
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
            // The parser context is popped when the object at depth 1 closes.
            if (1 == context) {
                ((JsonParser) this.callback).popContext();
            }
            return true;
        }
    }

}
