/*
 * Applies JSON sync payloads to the in-memory card model: a group object with its id, name,
 * members, invites and objects, each member card with its ticket and request invites, and the
 * records beneath them. applySync handles a whole group. It reconciles each child list by matching
 * incoming entries to existing items, updating matches in place, creating items for unmatched
 * entries and removing existing items no entry matched. The per-item methods call one another
 * downward, keep no state of their own and cast every source to JsonValue.
 */
package app.sync;

import app.core.Invite;
import app.core.MessageSource;
import app.core.ServiceBase;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.RuleFilter;

public class ModelUpdater {
    
    public ModelUpdater() {
    }
    
    /**
     * Copies an invite's code, ticket id and reference onto a CardData, plus one entry per listed
     * invitee.
     */
    public static void applyInvite(CardData invite,
                                   RuleFilter src)
    {
        StringUtils.requireField("invite_code");
        JsonValue object = (JsonValue) src;
        String inviteCodeToken = object.getString("invite_code");
        String invite_code;
        // The stored title is the normalized code, which is also what isInviteChanged compares
        // against, so both depend on the same normalization.
        invite_code = IdParser.normalize(inviteCodeToken);
        CardData value = (CardData) invite;
        value.title = invite_code;
        value.ticketId = object.getString("ticket_id");
        value.description = object.getString("reference");
        long created_time = object.getLong("created_time");
        RuleFilter invitees;
        invitees = object.getElement("invitees");
        if (null != invitees) {
            JsonValue inviteesObj = (JsonValue) invitees;
            String inviteesType = inviteesObj.getString("type");
            // Invitees are read only when their type is exactly "list"; any other type, or none,
            // leaves images as it was.
            if (!StringUtils.isEmpty(inviteesType) && inviteesType.equals("list")) {
                JsonValue inviteesList;
                inviteesList = (JsonValue) inviteesObj.getElement("list");
                int i = 0;
                int count = inviteesList.size();
                for (; i < count; ++i) {
                    // One new NullLogger is appended per list entry. images is created on first
                    // use, so an empty list leaves a null images field, and repeated calls on the
                    // same CardData keep appending.
                    NullLogger member = new NullLogger();
                    JsonValue inviteObj = (JsonValue) inviteesList.getElement(i);
                    String memberIdToken = inviteObj.getString("member_id");
                    String owner = value.cardKey;
                    if (value.images == null) {
                        value.images = new SortableVector<>();
                    }
                    value.images.addElement(member);
                }
            }
        }
    }
    
    /**
     * Reconciles a CardManager with a group object. Example: with existing cards A, B and C, and
     * members matching A and C plus a new D, A and C are updated in place, D is created and added,
     * and B is left in toRemove and removed.
     */
    public static void applySync(final CardManager place,
                                 RuleFilter src)
    {
        StringUtils.requireField("id");
        JsonValue object = (JsonValue) src;
        String placeId = object.getString("id");
        CardManager manager = (CardManager) place;
        // A changed id is pushed down to the list controller, to its model (which reloads), to
        // every card and to every place before anything else is applied. loadNearby runs only for
        // a non-empty new id.
        if (!StringUtils.equal(manager.tag, placeId)) {
            manager.tag = placeId;
            
            CardListController places;
            places = (CardListController) manager.model;
            places.tag = placeId;
            CardModel listModel;
            listModel = places.cardModel;
            listModel.tag = placeId;
            listModel.loadItems();
            
            for (int i = 0, count = manager.cards.size(); i < count; ++i) {
                CardListener card = (CardListener) manager.cards.elementAt(i);
                card.setCardId(placeId);
            }
            for (int i = 0, count = manager.places.size(); i < count; ++i) {
                CardItem p;
                p = (CardItem) manager.places.elementAt(i);
                p.setName(placeId);
            }
            if (!StringUtils.isEmpty(manager.tag)) {
                manager.loadNearby();
            }
        }
        String typeId = object.getString("type_id");
        long created_time = object.getLong("created_time");
        long last_modified = object.getLong("last_modified");
        String name = object.getString("name");
        // A rename notifies the owner with event 22 and flag 8, and only when an owner is set.
        if (!StringUtils.equal(manager.title, name)) {
            manager.title = name;
            if (null != manager.owner) {
                
                manager.onEvent(manager.owner,
                                 22,
                                 8,
                                 manager);
            }
        }
        {
            RuleFilter members;
            members = object.getElement("members");
            if (null != members) {
                CardManager target;
                target = manager;
                // Works on a copy so that removals from the manager don't disturb the leftover
                // list; whatever is still in the copy after the loop matched no incoming member.
                SortableVector<CardListener> toRemove = (SortableVector<CardListener>)
                    ((SortableVector<CardListener>) target.cards).clone();
                
                JsonValue list = (JsonValue) members;
                for (int i = 0, count = list.size(); i < count; ++i) {
                    RuleFilter entry = list.getElement(i);
                    
                    StringUtils.requireField("id");
                    JsonValue member = (JsonValue) entry;
                    String id = member.getString("id");
                    CardListener dst;
                    // Matches by id against the card title first, then falls back to the first
                    // card with the same user id.
                    dst = (CardListener) target.findCardByTitle(id);
                    if (null == dst) {
                        String userId = member.getString("user_id");
                        int j = 0;
                        int card_count = target.cards.size();
                        CardListener card = null;
                        for (; j < card_count; ++j) {
                            card = target.cards.elementAt(j);
                            if (StringUtils.equal(userId, card.getUserId())) {
                                break;
                            }
                            // Reset on each miss, so card ends null unless the loop broke on a
                            // match.
                            card = null;
                        }
                        dst = (CardListener) card;
                    }
                    if (null == dst) {
                        // A new member is fully populated by applyCard before it is added to the
                        // manager.
                        CardMember cardImpl = new CardMember();
                        applyCard((CardListener) cardImpl, member);
                        target.addCard((CardListener) cardImpl);
                    } else {
                        applyCard(dst, member);
                        toRemove.removeElement(dst);
                    }
                }
                for (int i = 0, count = toRemove.size(); i < count; ++i) {
                    target.removeCard((CardListener) toRemove.elementAt(i));
                }
            }
        }
        {
            RuleFilter invites;
            invites = object.getElement("invites");
            if (null != invites) {
                CardManager target;
                target = manager;
                // Invites follow the same pattern against the manager's places, matched by a name
                // equal to the entry's id.
                SortableVector<TicketHandler> toRemove = (SortableVector<TicketHandler>)
                    ((SortableVector<TicketHandler>) target.getPlaces()).clone();
                
                JsonValue list = (JsonValue) invites;
                for (int i = 0, count = list.size(); i < count; ++i) {
                    RuleFilter entry = list.getElement(i);
                    
                    StringUtils.requireField("id");
                    JsonValue item;
                    item = (JsonValue) entry;
                    String id = item.getString("id");
                    
                    TicketHandler dst;
                    dst = (TicketHandler) target.findPlaceByName(id);
                    if (null == dst) {
                        CardItem created = new CardItem();
                        applyInviteEntry((TicketHandler) created, item);
                        target.addPlace(created);
                    } else {
                        applyInviteEntry(dst, item);
                        toRemove.removeElement(dst);
                    }
                }
                // Unmatched places are removed only when they carry a non-empty name.
                for (int i = 0, count = toRemove.size(); i < count; ++i) {
                    TicketHandler item = (TicketHandler) toRemove.elementAt(i);
                    if (StringUtils.isEmpty(((CardItem) item).name)) {
                        continue;
                    }
                    // entries without a name are kept
                    target.removePlace(item);
                }
            }
        }
        {
            RuleFilter objects;
            objects = object.getElement("objects");
            if (null != objects) {
                CardManager target;
                target = manager;
                // Objects are reconciled against routes; each new one gets its class from
                // createObject, based on its type, before it is populated.
                SortableVector<ServiceBase> routes = (SortableVector<ServiceBase>) target.getRoutes();
                SortableVector<ServiceBase> toRemove;
                toRemove = (SortableVector<ServiceBase>) routes.clone();
                
                JsonValue list = (JsonValue) objects;
                for (int i = 0, count = list.size(); i < count; ++i) {
                    RuleFilter entry = list.getElement(i);
                    
                    StringUtils.requireField("id");
                    JsonValue item;
                    item = (JsonValue) entry;
                    String id = item.getString("id");
                    
                    ServiceListener2 dst;
                    dst = (ServiceListener2) target.findRouteByName(id);
                    if (null == dst) {
                        ServiceListener2 created = createObject(item);
                        applyObject(created, item);
                        target.addRoute(created);
                    } else {
                        applyObject(dst, item);
                        toRemove.removeElement(dst);
                    }
                }
                for (int i = 0, count = toRemove.size(); i < count; ++i) {
                    ServiceListener2 item;
                    item = (ServiceListener2) toRemove.elementAt(i);
                    target.removeRoute(item);
                }
            }
        }
    }
    
    /**
     * Returns true when there is no existing CardData or its title differs from the normalized
     * invite code, so applyCard rebuilds an invite only when the code actually changes.
     */
    public static boolean isInviteChanged(CardData card,
                                          RuleFilter src)
    {
        if (null == card) {
            return true;
        }
        StringUtils.requireField("invite_code");
        String inviteCodeToken = ((JsonValue) src).getString("invite_code");
        String invite_code;
        invite_code = IdParser.normalize(inviteCodeToken);
        CardData value = (CardData) card;
        return !StringUtils.equal(invite_code, value.title);
    }
    
    /**
     * Stores the last acknowledged time. Only when that time changed does it invoke the
     * notification's listener with its session, and only if both are set. Example: stored 1000 and
     * incoming 1000 does nothing; incoming 2000 stores the new time and fires.
     */
    public static void applyAcknowledgement(ServerSession notify,
                                            RuleFilter src)
    {
        StringUtils.requireField("last_acknowledged_time");
        long time = ((JsonValue) src).getLong("last_acknowledged_time");
        ServerSession notification = (ServerSession) notify;
        if (time != notification.lastUpdate) {
            notification.lastUpdate = time;
            if (null != notification.session && null != notification.listener) {
                ((DeferredAction) notification.listener).invoke(notification.session);
            }
        }
    }
    
    /**
     * Populates a member card in order: identifiers first, then the acknowledgement state, then
     * the active and pending invites. The card must be a CardMember.
     */
    public static void applyCard(CardListener card, RuleFilter src) {
        StringUtils.requireField("id");
        JsonValue object = (JsonValue) src;
        card.setId(object.getString("id"));
        card.setUserId(object.getString("user_id"));
        card.setCardId(object.getString("card_id"));
        long created_time = object.getLong("created_time");
        CardMember cardImpl = (CardMember) card;
        long last_modified = object.getLong("last_modified");
        
        {
            RuleFilter state;
            state = object.getElement("state");
            if (null != state) {
                // The state object is applied to the card's store as an acknowledgement.
                applyAcknowledgement(cardImpl.store, state);
            }
        }
        {
            RuleFilter ticket;
            ticket = object.getElement("ticket");
            if (null != ticket) {
                // A ticket rebuilds the active invite as CardData(1) only when its code changed,
                // and a missing ticket clears it. cardKey is set to the display name before
                // applyInvite runs.
                if (isInviteChanged(cardImpl.activeHandle, ticket)) {
                    CardData invite = new CardData(1);
                    invite.cardKey = card.getDisplayName();
                    applyInvite(invite, ticket);
                    cardImpl.setActiveHandle(invite);
                }
            } else {
                cardImpl.setActiveHandle((CardData) null);
            }
        }
        {
            RuleFilter req;
            req = object.getElement("request");
            if (null != req) {
                // The request is handled like the ticket, but uses CardData(2) and the pending
                // handle.
                if (isInviteChanged(cardImpl.pendingHandle, req)) {
                    CardData invite = new CardData(2);
                    invite.cardKey = card.getDisplayName();
                    applyInvite(invite, req);
                    cardImpl.setPendingHandle(invite);
                }
            } else {
                cardImpl.setPendingHandle((CardData) null);
            }
        }
        String invite_id = object.getString("invite_id");
        RuleFilter inviter = object.getElement("inviter");
        if (null != inviter && null == cardImpl.cardType) {
            JsonValue inviterObj = (JsonValue) inviter;
            inviterObj.getString("id");
            inviterObj.getString("user_id");
            inviterObj.getString("card_id");
        }
    }
    
    /**
     * Copies id, user_id and card_id onto a lightweight card, in that order.
     */
    public static void applyBasicCard(TextListener target,
                                      RuleFilter src)
    {
        String object;
        
        StringUtils.requireField("id");
        JsonValue json = (JsonValue) src;
        object = json.getString("id");
        target.setId(object);
        
        object = json.getString("user_id");
        target.setUserId(object);
        
        object = json.getString("card_id");
        target.setCardId(object);
    }
    
    /**
     * Fills a place entry from an invite object. Its ShareTarget is created with channel 6 on
     * first use and reused afterwards.
     */
    public static void applyInviteEntry(TicketHandler target,
                                        RuleFilter src)
    {
        Invite data;
        data = ((CardItem) target).card;
        if (null == data) {
            data = ShareTarget.create(6,
                                                  null, null, null);
            ((CardItem) target).card = data;
        }
        StringUtils.requireField("id");
        JsonValue object = (JsonValue) src;
        String id = object.getString("id");
        CardItem targetItem = (CardItem) target;
        targetItem.name = id;
        
        String card_id = object.getString("card_id");
        
        RuleFilter invite;
        invite = object.getElement("invite");
        // Share fields are overwritten only when an invite object is present; without one, the
        // previous values stay.
        if (null != invite) {
            JsonValue inviteObj = (JsonValue) invite;
            String type;
            type = inviteObj.getString("type");
            // The channel number is derived from the type string.
            int channel = ShareTarget.parseChannel(type);
            ((ShareTarget) data).type = channel;
            String name = inviteObj.getString("name");
            ShareTarget share = (ShareTarget) data;
            share.name = name;
            String address = inviteObj.getString("address");
            share.address = address;
            String url = inviteObj.getString("url");
            share.url = url;
            String text = inviteObj.getString("text");
            share.text = text;
            String code = inviteObj.getString("code");
            share.code = code;
        }
        RuleFilter inviter = object.getElement("inviter");
        // The inviter and invitee cards are built once, while their slot is empty; later syncs
        // don't replace them.
        if (null != inviter && null == targetItem.image) {
            NullLogger item = new NullLogger();
            applyBasicCard((TextListener) item, inviter);
            targetItem.image = item;
        }
        RuleFilter invitee = object.getElement("invitee");
        if (null != invitee && null == targetItem.preview) {
            NullLogger item = new NullLogger();
            applyBasicCard((TextListener) item, invitee);
            targetItem.preview = item;
        }
    }
    
    /**
     * Chooses the class by type: "poi" gives SessionProxy, "invite" gives NavigationProxy, and
     * anything else, including a missing type, gives CardEntity.
     */
    public static ServiceListener2 createObject(RuleFilter src) {
        ServiceListener2 result;
        StringUtils.requireField("type");
        String type = ((JsonValue) src).getString("type");
        if (StringUtils.equal(type, "poi")) {
            result = new SessionProxy();
        } else if (StringUtils.equal(type, "invite")) {
            result = new NavigationProxy();
        } else {
            result = new CardEntity();
        }
        return result;
    }
    
    /**
     * Feeds the whole source to the object first, then its id, member id and user id, then the
     * data for its type.
     */
    public static void applyObject(ServiceListener2 object,
                                   RuleFilter src)
    {
        object.onMessage(src);
        
        StringUtils.requireField("id");
        JsonValue json = (JsonValue) src;
        object.onCancel(json.getString("id"));
        
        object.onRefresh(json.getString("member_id"));
        
        object.onAck(json.getString("user_id"));
        
        String type;
        type = json.getString("type");
        
        // The casts here require the object's class to match its type as createObject would choose
        // it.
        if (StringUtils.equal(type, "poi")) {
            
            SessionProxy place = (SessionProxy) object;
            readPlace(place.clock, json);
        }
        else if (StringUtils.equal(type, "invite")) {
            json.getString("invite_code");
            NavigationProxy invite = (NavigationProxy) object;
        } else {
            // Types other than "poi" and "invite" are passed on through onUpdate.
            object.onUpdate(type);
        }
    }
    
    /**
     * A "poi" object's place: its data's lat, lng and name (or the object's own, without data).
     */
    public static void readPlace(ProfileSnapshot place, JsonValue src) {
        RuleFilter data = src.getElement("data");
        JsonValue json = (null != data) ? (JsonValue) data : src;
        place.label = json.getString("name");
        place.profile = new LocationPoint2(json.getDouble("lat"), json.getDouble("lng"), place.label);
    }

    /**
     * Appends one TicketData per entry without clearing contacts or checking for duplicates. The
     * mapping is id to userId, card_id to displayName, member_id to email, user_id to avatarUrl,
     * kind to accessToken, type to refreshToken and created_time to lastSync.
     */
    public static void parseMembers(SortableVector<MessageSource> contacts,
                                    RuleFilter src)
    {
        JsonValue list = (JsonValue) src;
        for (int i = 0, count = list.size(); i < count; ++i) {
            RuleFilter entry = list.getElement(i);
            
            TicketData contact = new TicketData();
            
            StringUtils.requireField("id");
            JsonValue object;
            object = (JsonValue) entry;
            String id = object.getString("id");
            contact.userId = id;

            String card_id = object.getString("card_id");
            contact.displayName = card_id;
            
            String member_id = object.getString("member_id");
            contact.email = member_id;
            
            String user_id = object.getString("user_id");
            contact.avatarUrl = user_id;
            
            String kind = object.getString("kind");
            contact.accessToken = kind;
            
            StringUtils.requireField("native");
            StringUtils.equal("native", contact.accessToken);
            
            String type = object.getString("type");
            contact.refreshToken = type;
            
            RuleFilter data = object.getElement("data");
            // The data element is kept by reference, not converted.
            contact.extras = data;
            
            long last_modified = object.getLong("last_modified");
            
            long created_time = object.getLong("created_time");
            contact.lastSync = created_time;
            
            contacts.addElement(contact);
        }
    }
}
