/*
 * Keeps the card boards (CardManager) bound to one MapHost and re-dispatches events through its
 * own EventBus. attach binds the host once and restores card types from storage, or requests them
 * when nothing is stored. It then registers two host listeners, starts a full CardsSync and, in
 * debug mode, a repeating refresher. addCard and removeCard need a bound host: they set or clear a
 * board's owner, start or tear down its model, and post deferred notices. findCard and
 * findCardByKey search the boards in insertion order and return the first match.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.ThreadBound;
import app.location.api.ItemCollection;
import app.core.Assignment;
import app.core.CardType;
import app.core.Event;
import app.core.EventSource;
import java.util.Vector;

public class CardManager2 implements CardHandler
{
    /**
     * Null until attach succeeds; while it is null, addCard and removeCard return false.
     */
    public MapHost host;
    public EventBus bus;
    public SortableVector<CardType> cardTypes;
    /**
     * Boards are kept in the order addCard appended them, so both lookups return the earliest
     * matching board.
     */
    public SortableVector<CardManager> cards;
    /**
     * Starts false; CardEventListener reloads card types on status bit 4 only while this is true.
     */
    public boolean ready;
    public CardEventListener listener;
    public CardSyncListener syncListener;
    public SyncObserver observer;
    public CardRefresher refresher;

    public CardManager2()
    {
        StringUtils.requireKey("CardManager");
        bus = new EventBus("CardManager");
        cardTypes = new SortableVector<CardType>();
        cards = new SortableVector<CardManager>();
        ready = false;
    }

    /**
     * Matches a card whose active handle's ticketId equals id. With isActive true only each
     * board's activeCard is checked; otherwise every card in every board is scanned. Cards without
     * a handle are skipped, and null is returned when nothing matches.
     */
    public CardMember findCard(String id, boolean isActive)
    {
        // An empty id returns null without searching.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        int entryCount = cards.size();
        for (int idx = 0; idx < entryCount; idx++) {
            CardManager board = cards.elementAt(idx);
            if (isActive) {
                CardMember match = (CardMember)board.activeCard;
                if (match != null) {
                    CardData handle = match.activeHandle;
                    if (handle != null && StringUtils.equal(id, handle.ticketId)) {
                        return match;
                    }
                }
            } else {
                Vector entries = board.cards;
                int innerLimit = entries.size();
                for (int inner = 0; inner < innerLimit; inner++) {
                    CardMember item = (CardMember)entries.elementAt(inner);
                    CardData handle = item.activeHandle;
                    if (handle != null && StringUtils.equal(id, handle.ticketId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The reply arrives later through the queued CardTypesRequest, whose callback passes it to a
     * parser bound to the current host.
     */
    public final void loadCardTypes()
    {
        CardListParser handler = new CardListParser(host);
        BatchSyncManager queue = ((Session2)handler.host).jobQueue;
        StringUtils.touch(handler);
        CardListParser.CardListCallback callback = new CardListParser.CardListCallback(handler);
        CardTypesRequest request = new CardTypesRequest(callback);
        ((BatchSyncManager)queue).enqueue(request, true, true);
    }

    /**
     * Runs once: a call while a host is already bound, or with a null host, does nothing.
     */
    public void attach(MapHost host)
    {
        if (this.host != null || host == null) {
            return;
        }
        this.host = host;
        StorageUnit store = new StorageUnit();
        StringUtils.requireKey("card_types_v2");
        store.openFor(this.host, null, "card_types_v2");
        // A null load means nothing is stored under "card_types_v2", so the list is fetched;
        // otherwise the stored JSON is parsed locally.
        JsonValue root = (JsonValue) store.load();
        if (root == null) {
            loadCardTypes();
        } else {
            CardListParser handler = new CardListParser(this.host);
            handler.parseCards(root, false);
        }
        // One listener handles ticket changes for active cards; the other handles assignment
        // subscriptions and user-profile updates.
        listener = new CardEventListener(this);
        this.host.addListener(listener);
        syncListener = new CardSyncListener(this);
        this.host.addListener(syncListener);
        observer = new SyncObserver();
        observer.host = this.host;
        ((Session2)observer.host).getCardManager().addListener(observer);
        ((Session2)observer.host).getCardManager().addListener(observer);
        // A full sync starts at once. In debug mode the refresher then repeats every 10 seconds;
        // outside debug mode refreshOnLoad does the one-off refresh.
        new CardsSync(this.host).start();
        AppConfig cfg = ((Session2)this.host).config;
        if (cfg.debugMode) {
            refresher = new CardRefresher();
            refresher.host = this.host;
            refresher.scheduleNext();
        }
    }

    @Override
    public boolean addListener(Event listener)
    {
        return bus.addListener(listener);
    }

    @Override
    public boolean removeListener(Event listener)
    {
        return bus.removeListener(listener);
    }

    @Override
    public ItemCollection<Event> getListeners()
    {
        return bus.listeners;
    }

    /**
     * The event is re-sent on this manager's bus with this as sender and the original source kept,
     * so bus listeners receive it.
     */
    @Override
    public void onEvent(EventSource origin, int typeMask, int type, Object data)
    {
        EventBus target = bus;
        StringUtils.touch(this);
        target.dispatch(this, origin, typeMask, type, data);
    }

    /**
     * Values are stored in the bus's value map under the long key.
     */
    @Override
    public void setProperty(long key, Object item)
    {
        bus.values.put(key, item);
    }

    /**
     * Acts only when isLoaded is true, sendPending is set and debug mode is off, because in debug
     * mode the refresher already refreshes on a timer.
     */
    public void refreshOnLoad(boolean isLoaded)
    {
        if (!isLoaded) {
            return;
        }
        AppConfig cfg = ((Session2)host).config;
        if (cfg.sendPending && !cfg.debugMode) {
            CardRefresher.refreshAll(host);
        }
    }

    /**
     * Linear search comparing board tags. An empty key returns null, and the first board with an
     * equal tag wins.
     */
    public CardManager findCardByKey(String key)
    {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        int total = cards.size();
        for (int i = 0; i < total; i++) {
            CardManager board = cards.elementAt(i);
            if (StringUtils.equal(board.tag, key)) {
                return board;
            }
        }
        return null;
    }

    /**
     * Refuses when unattached or when the board already has an owner, so a board cannot be added
     * twice. It then attaches each card, links the model chain to the host, starts the model and
     * loads nearby data.
     */
    public boolean addCard(CardManager item)
    {
        if (host == null) {
            return false;
        }
        CardManager board = item;
        if (board.owner != null) {
            return false;
        }
        board.owner = host;
        int total = board.cards.size();
        for (int i = 0; i < total; i++) {
            CardMember view = (CardMember)board.cards.elementAt(i);
            view.attach(host);
        }
        CardListController group = board.model;
        group.host = board.owner;
        CardModel model = group.cardModel;
        model.host = group.host;
        model.start();
        board.loadNearby();
        // The active card is stamped with the local user's owner id.
        if (board.activeCard != null) {
            UserManager manager = ((Session2)host).getUserManager();
            board.activeCard.setUserId(((TicketSync)manager.localUser).owner);
        }
        // The board is appended only after its model has started.
        cards.addElement(board);
        AppConfig cfg = ((Session2)host).config;
        // Adding any board marks credentials as created in the config.
        cfg.setCredentialsCreated(true);
        StringUtils.touch(this);
        // Listeners are notified through a deferred post carrying the board, with codes 21 and 2;
        // removal uses 21 and 4.
        DeferredAction.post(host, this, 21, 2, board);
        return true;
    }

    /**
     * Only a board owned by this manager's host can be removed; any other board returns false.
     */
    public boolean removeCard(CardManager item)
    {
        if (host == null) {
            return false;
        }
        CardManager board = item;
        if (board.owner != host) {
            return false;
        }
        // Cards are taken off last-first through board.removeCard, so each one goes through the
        // board's own removal; places are cleared the same way.
        while (board.cards.size() > 0) {
            int idx = board.cards.size() - 1;
            board.removeCard(board.cards.elementAt(idx));
        }
        while (board.places.size() > 0) {
            int idx = board.places.size() - 1;
            board.removePlace(board.places.elementAt(idx));
        }
        // Selection, entries and filters are cleared, the buses are released and the host links
        // are nulled before the board is dropped from the list.
        CardListController group = board.model;
        CardModel model = group.cardModel;
        model.selection = null;
        model.entries.removeAllElements();
        model.bus.release();
        model.host = null;
        group.cards.removeAllElements();
        group.filter.release();
        group.host = null;
        board.logger.release();
        board.owner = null;
        cards.removeElement(board);
        StringUtils.touch(this);
        DeferredAction.post(host, this, 21, 4, board);
        return true;
    }

    /**
     * Handles only topic 1. Status bits are tested in the order 0x8000, 0x10000, then 4, and the
     * first two return. A status with both 0x8000 and 0x10000 set is handled only as 0x8000.
     */
    public static class CardEventListener implements Event
    {
        public CardManager2 manager;

        public CardEventListener(CardManager2 host)
        {
            super();
            this.manager = host;
        }

        @Override
        public void onEvent(EventSource owner, int topic, int status, Object payload)
        {
            if (!(1 == topic)) {
                return;
            }
            // The payload is a ticket record. An active card whose handle has the same ticketId
            // and no ticket yet gets this record, then receives event 24/4. A handle that already
            // holds a ticket is left unchanged.
            if ((0x8000 & status) != 0) {
                ExpiringRecord style = (ExpiringRecord)payload;
                String id = ((Ticket)style).ticketId;
                if (StringUtils.isEmpty(id)) {
                    return;
                }
                CardMember find = manager.findCard(id, true);
                if (find != null) {
                    CardData handle = find.activeHandle;
                    if (handle != null) {
                        CardData cardHandle = handle;
                        if (cardHandle.ticket == null) {
                            cardHandle.ticket = style;
                            find.onEvent(manager.host, 24, 4, find);
                        }
                    }
                }
                return;
            }
            // The ticket's "card_id" item names a board by tag. If that board's active handle
            // holds this very ticket object (an identity compare), the handle is cleared.
            if ((0x10000 & status) != 0) {
                StringUtils.requireKey("card_id");
                Ticket ticket = (Ticket)payload;
                JsonValue cardKey = (JsonValue) ticket.getItemValue(0L, "card_id");
                if (cardKey == null) {
                    return;
                }
                String cardId = ((JsonValue)cardKey).text;
                CardManager cardViewer = manager.findCardByKey(cardId);
                if (cardViewer == null) {
                    return;
                }
                CardListener active = cardViewer.activeCard;
                if (active == null) {
                    return;
                }
                CardMember view = (CardMember)active;
                CardData handle = view.activeHandle;
                if (handle != null && ticket == handle.ticket) {
                    view.setActiveHandle((CardData) null);
                }
                return;
            }
            // Bit 4 reloads card types only once ready is true.
            if ((4 & status) != 0 && manager.ready) {
                manager.loadCardTypes();
            }
        }
    }

    /**
     * Topic 1 subscribes or unsubscribes this listener on the Assignment payload; 0x800 takes
     * precedence if both bits are set.
     */
    public static class CardSyncListener implements Event
    {
        public CardManager2 manager;

        public CardSyncListener(CardManager2 host)
        {
            super();
            this.manager = host;
        }

        @Override
        public void onEvent(EventSource owner, int topic, int status, Object payload)
        {
            if (1 == topic) {
                if ((0x800 & status) != 0) {
                    Assignment notifier = (Assignment)payload;
                    StringUtils.touch(this);
                    notifier.addListener(this);
                } else if ((0x1000 & status) != 0) {
                    Assignment notifier = (Assignment)payload;
                    StringUtils.touch(this);
                    notifier.removeListener(this);
                }
                return;
            }
            // Topic 3, bit 1 carries a user profile. In every board, each message whose url equals
            // the user's owner id takes the new nickname and avatar key. A board's model fires
            // event 29/256 once, and only if at least one of its messages changed.
            if (3 == topic && (1 & status) != 0) {
                TicketSync sync = (TicketSync)payload;
                String previous = sync.owner;
                String label = sync.nickname;
                String key = ((ImageRequest)sync.avatar).key;
                Vector roots = manager.cards;
                int rootCount = roots.size();
                for (int rootIdx = 0; rootIdx < rootCount; rootIdx++) {
                    CardManager board = (CardManager)roots.elementAt(rootIdx);
                    CardModel model = (CardModel)board.getLocation();
                    Vector entries = model.entries;
                    int entryCount = entries.size();
                    boolean changed = false;
                    for (int i = 0; i < entryCount; i++) {
                        Message message = (Message)entries.elementAt(i);
                        if (previous.equals(message.url)) {
                            message.setLabel(label);
                            message.onSent(key);
                            changed = true;
                        }
                    }
                    if (changed) {
                        MapHost modelHost = model.host;
                        StringUtils.touch(model);
                        model.onEvent(modelHost, 29, 256, model);
                    }
                }
            }
        }
    }

    /**
     * Re-posts itself on the main handler every 10000 ms. Each run refreshes and then schedules
     * the next run, so the chain stops only when host becomes null.
     */
    public static class CardRefresher implements Runnable
    {
        public MapHost host;

        private CardRefresher()
        {
        }

        public final void scheduleNext()
        {
            if (host == null) {
                return;
            }
            ThreadBound main = ((Session2)host).mainHandler;
            StringUtils.touch(this);
            main.handler.postDelayed((Runnable) this, 10000L);
        }

        @Override
        public void run()
        {
            if (host == null) {
                return;
            }
            refreshAll(host);
            scheduleNext();
        }

        /**
         * Starts a full CardsSync, then a CardSync refresh with mode 4 for each board held by the
         * session's card manager.
         */
        public static void refreshAll(MapHost host)
        {
            new CardsSync(host).start();
            CardManager2 manager = ((Session2)host).getCardManager();
            Vector cards = manager.cards;
            int cardCount = cards.size();
            for (int index = 0; index < cardCount; index++) {
                CardManager card = (CardManager)cards.elementAt(index);
                CardSync sync = new CardSync(host, card);
                sync.refresh(4);
            }
        }
    }
}
