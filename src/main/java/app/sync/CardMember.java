/*
 * Links one card entry to a user and to two card handles, an active one and a pending one, each of
 * which may still lack a ticket. attach stores the host, wires the store to it and then tries to
 * load both handles. The setters fire events with target 24 to the listeners on this object's own
 * EventBus, and then try to load again. Loading the active handle runs only while the card counts
 * as resolved; loading the pending handle runs only while it does not.
 */
package app.sync;

import app.core.CardType;
import app.core.EventSource;
import app.core.Event;
import app.device.StringUtils;
import app.location.api.ItemCollection;

public class CardMember
        implements CardListener {

    /**
     * Host set by attach; while it is null, the handle setters store their value but fire no event
     * and load nothing.
     */
    public MapHost context;
    public String id;
    public String cardId;
    public String userId;
    public String displayName;
    public CardType cardType;
    /**
     * Handle whose ticket loadCurrentHandle resolves; releaseHandle acts on its ticket before it
     * is replaced.
     */
    public CardData activeHandle;
    /**
     * Handle that fetchCardIfNeeded subscribes for while the card is not resolved.
     */
    public CardData pendingHandle;
    /**
     * Own bus: onEvent dispatches through it with this object as source, and setProperty writes
     * into its value map.
     */
    public EventBus listeners;
    public ServerSession store;

    public CardMember() {
        StringUtils.trace("CardMember");
        this.listeners = new EventBus("CardMember");
        this.store = new ServerSession();
    }

    /**
     * Order matters here: context is stored first because both load steps and isCardResolved read
     * it, and each one returns early or does nothing without it.
     */
    public void attach(MapHost context) {
        this.context = context;
        ((ServerSession) this.store).session = this.context;
        StringUtils.register(this);
        EventSource notifier = (EventSource) this;
        ((ServerSession) this.store).listener = new DeferredAction(notifier, 24, 256, notifier);
        loadCurrentHandle();
        fetchCardIfNeeded();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getCardId() {
        return this.cardId;
    }

    @Override
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Returns true at once when cardId is empty. Otherwise it needs a host and a non-empty userId,
     * looks that user up by name, and returns that user's active flag. An unknown user is created
     * as a TicketSync owned by userId, given the host's image cache, then added and registered, so
     * a second call finds it. When there is no host, no user-manager context or no userId, it
     * returns false.
     */
    public boolean isCardResolved() {
        if (StringUtils.isEmpty(this.cardId)) {
            return true;
        }
        if (this.context == null) {
            return false;
        }
        UserManager users = ((Session2) this.context).getUserManager();
        Session3 buddy;
        if (users.context != null && !StringUtils.isEmpty(this.userId)) {
            buddy = (Session3) users.findUserByName(this.userId);
            if (buddy == null) {
                // Create and register a local entry for an unknown user
                TicketSync created = new TicketSync();
                buddy = created;
                created.owner = this.userId;
                Stateful profile = created.avatar;
                ImageCache providerContext = ((Session2) users.context).getImageCache();
                ((ImageRequest) profile).imageCache = providerContext;
                users.addUser(buddy);
                users.registerUser(buddy);
            }
        } else {
            buddy = null;
        }
        if (buddy == null) {
            return false;
        }
        return ((TicketSync) buddy).active;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public CardData getPendingHandle() {
        return this.pendingHandle;
    }

    /**
     * The same handle again is a no-op. When one non-null handle replaces another, a recursive
     * call clears the old one first, so listeners see event 2 before event 1. releaseHandle then
     * runs on the handle still stored, before the new one is assigned.
     */
    public void setActiveHandle(CardData handle) {
        if (handle == this.activeHandle) {
            return;
        }
        if (!(this.activeHandle == null || handle == null)) {
            setActiveHandle(null);
        }
        this.releaseHandle();
        this.activeHandle = handle;
        if (this.context == null) {
            return;
        }
        StringUtils.register(this);
        if (this.activeHandle != null) {
            // Event types 1 and 2 mean that an active handle was set or cleared.
            onEvent(this.context, 24, 1, this);
        } else {
            onEvent(this.context, 24, 2, this);
        }
        this.loadCurrentHandle();
    }

    /**
     * Does nothing unless the active handle exists and has no ticket yet. When the card is
     * resolved, the ticket is looked up in history by the invite's ticketId. Otherwise a role is
     * looked up by the invite title. When that finds nothing, the code is decoded, and one
     * ResultListener is added both to the decoded source and to the host. A hit is delivered at
     * once through deliverResult.
     */
    public final void loadCurrentHandle() {
        CardData active = this.activeHandle;
        if (active != null && ((CardData) active).ticket == null) {
            StringUtils.register(this);
            CardListener owner = (CardListener) this;
            TicketAction2 linked = new TicketAction2(this.context, owner, this.activeHandle);
            if (((CardMember) linked.target2).isCardResolved()) {
                String ticketId = linked.invite.ticketId;
                ExpiringRecord ticket = (ExpiringRecord) ((Session2) linked.host).getHistoryManager().getTicketById(ticketId);
                if (ticket != null) {
                    linked.deliverResult(ticket);
                }
            } else {
                String code = linked.invite.title;
                ExpiringRecord ticket = (ExpiringRecord) ((Session2) linked.host).getUserManager().findRoleByName(code);
                if (ticket != null) {
                    linked.deliverResult(ticket);
                } else {
                    EventSource target = ((Session2) linked.host).decodeInvite(code, 1);
                    if (target != null) {
                        StringUtils.register(linked);
                        TicketAction2.ResultListener listener = new TicketAction2.ResultListener(linked, code);
                        target.addListener(listener);
                        linked.host.addListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Acts only with a host whose active flag is set, a resolved card and an active handle that
     * has a ticket; it calls start on that ticket when the ticket reports isActive.
     */
    public final void releaseHandle() {
        if (this.context != null && ((Session2) this.context).active && isCardResolved()
                && this.activeHandle != null) {
            ExpiringRecord current = this.activeHandle.ticket;
            if (current != null) {
                Ticket ticket = (Ticket) current;
                if (ticket.isActive()) {
                    ticket.start();
                }
            }
        }
    }

    /**
     * Works like setActiveHandle, with event types 16 and 32, but with no release step; a non-null
     * replacement clears the old handle first, so event 32 precedes event 16.
     */
    public void setPendingHandle(CardData handle) {
        if (handle == this.pendingHandle) {
            return;
        }
        if (!(this.pendingHandle == null || handle == null)) {
            setPendingHandle(null);
        }
        this.pendingHandle = handle;
        if (this.context == null) {
            return;
        }
        StringUtils.register(this);
        if (this.pendingHandle != null) {
            onEvent(this.context, 24, 16, this);
        } else {
            onEvent(this.context, 24, 32, this);
        }
        fetchCardIfNeeded();
    }

    /**
     * Mirrors the unresolved branch of loadCurrentHandle for the pending handle. It returns early
     * once the card is resolved, and it only subscribes; nothing is looked up first.
     */
    public final void fetchCardIfNeeded() {
        if (isCardResolved()) {
            return;
        }
        CardData pending = this.pendingHandle;
        if (pending != null && ((CardData) pending).ticket == null) {
            StringUtils.register(this);
            CardListener owner = (CardListener) this;
            Subscription subscription = new Subscription(this.context, owner, this.pendingHandle);
            String code = subscription.config.title;
            EventSource target = ((Session2) subscription.host).decodeInvite(code, 1);
            if (target != null) {
                StringUtils.register(subscription);
                Subscription.SubscriptionListener listener = new Subscription.SubscriptionListener(subscription, code);
                target.addListener(listener);
                subscription.host.addListener(listener);
            }
        }
    }

    public ServerSession getStore() {
        return this.store;
    }

    @Override
    public boolean addListener(Event listener) {
        return this.listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(Event listener) {
        return this.listeners.removeListener(listener);
    }

    @Override
    public ItemCollection<Event> getListeners() {
        return this.listeners.listeners;
    }

    @Override
    public void onEvent(EventSource context, int target, int eventType, Object data) {
        EventBus eventBus = this.listeners;
        StringUtils.register(this);
        eventBus.dispatch((EventSource) this, context, target, eventType, data);
    }

    @Override
    public void setProperty(long key, Object data) {
        // Values are keyed by the long key; a repeated key overwrites the earlier value.
        this.listeners.values.put(key, data);
    }

}
