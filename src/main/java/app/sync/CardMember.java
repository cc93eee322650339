package app.sync;

import app.core.CardType;
import app.core.EventSource;
import app.core.Event;
import app.device.StringUtils;
import app.location.api.ItemCollection;

/**
 * Card state for one user. It holds an active and a pending handle and announces each change
 * through its own listener bus.
 */
public class CardMember
        implements CardListener {

    public MapHost context;
    public String cardId;
    public String userId;
    public String displayName;
    public CardType cardType;
    public ServiceEvents activeHandle;
    public ServiceEvents pendingHandle;
    public EventBus listeners;
    public CardListener2 store;

    public CardMember() {
        StringUtils.trace("CardMember");
        // The bus exists from construction, so listeners can be added before attach.
        this.listeners = new EventBus("CardMember");
        this.store = new ServerSession();
    }

    public void attach(MapHost context) {
        this.context = context;
        ((ServerSession) this.store).session = this.context;
        StringUtils.register(this);
        // The store reports back through this member, so attach must run before the store is used.
        EventSource notifier = (EventSource) this;
        ((ServerSession) this.store).listener = new DeferredAction(notifier, 24, 256, notifier);
        // The active handle loads first. The pending fetch then runs only if the card is still
        // unresolved.
        loadCurrentHandle();
        fetchCardIfNeeded();
    }

    @Override
    public String getCardId() {
        return this.cardId;
    }

    @Override
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public boolean isCardResolved() {
        // An empty cardId counts as resolved; without a context the card counts as unresolved.
        if (StringUtils.isEmpty(this.cardId)) {
            return true;
        }
        if (this.context == null) {
            return false;
        }
        UserManager users = (UserManager) ((Session2) this.context).getUserManager();
        Session3 buddy;
        // This check has a side effect: an unknown userId gets a new user entry that is added and
        // saved.
        if (users.host != null && !StringUtils.isEmpty(this.userId)) {
            buddy = (Session3) users.findAssignment(this.userId);
            if (buddy == null) {
                // Create and register a local entry for an unknown user
                TicketSync created = new TicketSync();
                buddy = created;
                created.previousLocation = this.userId;
                Profile profile = created.profile;
                ProviderContext providerContext = ((Session2) users.host).getImageCache();
                ((ProfileData) profile).providerContext = providerContext;
                users.addUser(buddy);
                users.saveUser(buddy);
            }
        } else {
            buddy = null;
        }
        if (buddy == null) {
            return false;
        }
        return ((TicketSync) buddy).enabled;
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

    public ServiceEvents getPendingHandle() {
        return this.pendingHandle;
    }

    public void setActiveHandle(ServiceEvents handle) {
        // Setting the same handle again emits nothing.
        if (handle == this.activeHandle) {
            return;
        }
        // Replacing one non-null handle with another first clears it, so listeners see removal (2)
        // before addition (1).
        if (!(this.activeHandle == null || handle == null)) {
            setActiveHandle(null);
        }
        // Runs against the outgoing handle, before it is replaced.
        this.releaseHandle();
        this.activeHandle = handle;
        // Without a context the handle is stored silently and no event or load happens.
        if (this.context == null) {
            return;
        }
        StringUtils.register(this);
        if (this.activeHandle != null) {
            onEvent(this.context, 24, 1, this);
        } else {
            onEvent(this.context, 24, 2, this);
        }
        this.loadCurrentHandle();
    }

    public final void loadCurrentHandle() {
        ServiceEvents active = this.activeHandle;
        // Only handles without a style are loaded. Resolved cards look the ticket up by id in
        // account history; unresolved ones look it up by invite code.
        if (active != null && ((CardData) active).style == null) {
            StringUtils.register(this);
            CardListener owner = (CardListener) this;
            LinkedCard linked = new LinkedCard(this.context, owner, this.activeHandle);
            if (((CardMember) linked.owner).isCardResolved()) {
                String ticketId = ((CardData) linked.handle).ticketId;
                EventList ticket = (EventList) ((HistoryManager) ((Session2) linked.context).getHistoryManager()).findTicket(ticketId);
                if (ticket != null) {
                    linked.attachTicket(ticket);
                }
            } else {
                String code = ((CardData) linked.handle).inviteCode;
                EventList ticket = (EventList) ((UserManager) ((Session2) linked.context).getUserManager()).findTicketByCode(code);
                if (ticket != null) {
                    linked.attachTicket(ticket);
                } else {
                    // If the code is not known locally, the invite is fetched and the listener
                    // waits on both the fetch target and the context.
                    EventSource target = ((Session2) linked.context).decodeInvite(code, 1);
                    if (target != null) {
                        StringUtils.register(linked);
                        LinkedCard.InviteListener listener = new LinkedCard.InviteListener(linked, code);
                        target.addListener(listener);
                        linked.context.addListener(listener);
                    }
                }
            }
        }
    }

    public final void releaseHandle() {
        // Acts only in the foreground with a resolved card, and starts the ticket only when it is
        // active.
        if (this.context != null && ((Session2) this.context).active && isCardResolved()
                && this.activeHandle != null) {
            EventList current = ((CardData) this.activeHandle).style;
            if (current != null) {
                Ticket ticket = (Ticket) current;
                if (ticket.isActive()) {
                    ticket.start();
                }
            }
        }
    }

    public void setPendingHandle(ServiceEvents handle) {
        if (handle == this.pendingHandle) {
            return;
        }
        // As with the active handle, listeners see removal (32) before addition (16).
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

    public final void fetchCardIfNeeded() {
        // The pending card is fetched only while the card is unresolved and the pending handle has
        // no style yet.
        if (isCardResolved()) {
            return;
        }
        ServiceEvents pending = this.pendingHandle;
        if (pending != null && ((CardData) pending).style == null) {
            StringUtils.register(this);
            CardListener owner = (CardListener) this;
            Subscription subscription = new Subscription(this.context, owner, this.pendingHandle);
            String code = ((CardData) subscription.handle).inviteCode;
            EventSource target = ((Session2) subscription.context).decodeInvite(code, 1);
            if (target != null) {
                StringUtils.register(subscription);
                Subscription.InviteListener listener = new Subscription.InviteListener(subscription, code);
                target.addListener(listener);
                subscription.context.addListener(listener);
            }
        }
    }

    public CardListener2 getStore() {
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
        // Events are re-dispatched with this member as the source.
        eventBus.dispatch((EventSource) this, context, target, eventType, data);
    }

    @Override
    public void setProperty(long key, Object data) {
        this.listeners.values.put(key, data);
    }

}
