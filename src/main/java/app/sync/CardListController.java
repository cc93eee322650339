package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.ItemCollection;
import app.core.Event;
import app.core.EventSource;
import app.core.MessageSource;
import app.core.Assignment;
import java.util.Comparator;

/**
 * Keeps the cards sorted by lastSync with at most MAX_CARDS of them, and keeps cardsById holding
 * exactly the userIds of the cards in the vector.
 */
public class CardListController implements EventSource {
    public CardModel cardModel;
    public MessageSource pendingCard;
    public boolean isSorted;
    public String tag;
    public MapHost host;
    public boolean hasPendingSync;
    public boolean hasPendingRemoval;
    /** A fetch was asked for while one ran (CardSync). */
    public boolean mustRefreshAgain;
    public EventBus filter;
    public SortableVector<MessageSource> cards;
    public Comparator<MessageSource> comparator;
    /**
     * Once the list grows past this, the oldest cards (lowest lastSync) are dropped.
     */
    private static final int MAX_CARDS = 256;
    public SynchronizedMap<String, MessageSource> cardsById;

    /**
     * Sorts ascending by lastSync, so index 0 is the oldest card. It compares explicitly rather
     * than subtracting, so large or opposite-sign longs cannot overflow into a wrong sign.
     */
    private static class TimestampComparator implements TimestampOrdering {
        @Override
        public int compare(MessageSource o1, MessageSource o2) {
            long timestamp1 = ((TicketData) o1).lastSync;
            long timestamp2 = ((TicketData) o2).lastSync;
            return (timestamp1 < timestamp2) ? -1 : (timestamp1 > timestamp2) ? 1 : 0;
        }
    }

    /** Orders cards by timestamp. */
    private interface TimestampOrdering extends Comparator<MessageSource> {

    }

    public CardListController() {
        StringUtils.checkString("CardActivity");
        filter = new EventBus("CardActivity");
        cards = new SortableVector<>();
        comparator = new TimestampComparator();
        cardsById = new SynchronizedMap<String, MessageSource>();
        cardModel = new CardModel();
        hasPendingSync = false;
        hasPendingRemoval = false;
        isSorted = false;
    }

    /**
     * Adds the new cards to the {@link #cards} vector, dropping duplicates and the oldest
     * cards beyond the limit, and updates the items of the chat.
     * @param cardList new cards to add; duplicates are removed from it
     */
    public void addCards(SortableVector<MessageSource> cardList) {

        // First filter out duplicates
        int numCards = cardList.size();
        if (0 == numCards) {
            return;
        }

        int currCard;
        // Walks backwards so that removeElementAt(i) only shifts entries that were already
        // visited. Within one batch the highest-index copy of an id is kept and earlier copies are
        // removed as duplicates.
        for (int i = numCards - 1; i >= 0; --i) {
            MessageSource s = cardList.elementAt(i);
            String cardId = ((TicketData)s).userId;
            if (cardsById.containsKey(cardId)) {
                // Duplicate, remove card from list
                cardList.removeElementAt(i);
            } else {
                // This card is new, add to list and to id hashtable
                cards.addElement(s);
                cardsById.put(cardId, s);
            }
        }
        // Return early if the de-duplication removed all cards
        if (0 == cardList.size()) {
            return;
        }

        // Sort cards
        cards.sort(comparator);

        // Cut off old cards
        int cardsToPurge = cards.size();
        // For example, 260 cards gives cardsToPurge = 4, so indexes 0 to 3 are dropped.
        if (cardsToPurge > MAX_CARDS) {
            // Purge the oldest cards first
            cardsToPurge -= MAX_CARDS;
            // Remove from vector and table
            for (int i = 0 ; i < cardsToPurge; ++i) {
                // The map entries are removed while the indexes are still valid, before
                // removeRange shifts the vector.
                Object cardToRemove = cards.elementAt(i);
                cardsById.remove(((TicketData)cardToRemove).userId);
            }

            cards.removeRange(0, cardsToPurge);
        }

        // Nothing more to do without a host
        if (host == null) {
            return;
        }

        // Notify main activity of new message(s)
        StringUtils.checkNotNull(this);
        onEvent(host, 23, 1, this);

        // Handle the chat view if it is active

        CardModel thisChat = (CardModel)cardModel;

        if (thisChat.host == null) {
            return;
        }

        // Make sure we have at least one new chat message to handle
        int numMessages = cardList.size();

        if (0 == numMessages) {
            return;
        }
        Message latestCard;
        // First of all, find the latest card in this chat
        if (thisChat.entries.size() > 0) {
            latestCard = thisChat.entries.elementAt(thisChat.entries.size() - 1);
        } else {
            // The conversation is empty
            latestCard = null;
        }

        // With no latest chat item, every card left in cardList is taken, from the last index down
        // to 0.
        currCard = numMessages - 1;
        if (null != latestCard) {
            // Only the cards after the latest card of this chat are new
            String latestCardUid = latestCard.id;

            // There is no break, so the last match wins. Only cards at indexes below the match are
            // added. A match at index 0 leaves currCard at -1 and adds nothing.
            for (int i = 0; i < numMessages; ++i) {
                String iterCardUid = ((TicketData) cardList.elementAt(i)).userId;
                if (StringUtils.equal(latestCardUid, iterCardUid)) {
                    currCard = i - 1; // Subtract, we wont add this one
                }
            }
        } // Else all new messages are added
        if (currCard < 0) {
            // There are no new messages, return
            return;
        }
        int modFlag = 0;
        // Status cards are collected here and handled after the chat messages
        SortableVector<MessageSource> statusCards = new SortableVector<MessageSource>();

        // Add all messages (from latest backwards to first new card) with the User profile
        String chatwithUserId = thisChat.getSelection();
        while (currCard >= 0) {
            MessageSource card = cardList.elementAt(currCard);
            TicketData cardData = (TicketData) card;
            String cardKind = cardData.refreshToken;
            StringUtils.checkString("chat");
            if (StringUtils.equal(cardKind, "chat")) {
                // The card counts as fromMe when its avatarUrl equals the current selection.
                boolean fromMe = StringUtils.equal(chatwithUserId, cardData.avatarUrl);

                // Create UI ChatItem object
                Message newItem = new Message(card, fromMe);

                String userEmail = newItem.url;

                if (userEmail != null) {
                    UserManager users = (UserManager) ((Session2) thisChat.host)
                            .getUserManager();
                    Assignment profile = users.findUserByName(userEmail);

                    if (profile != null) {
                        // Save the name with the item
                        TicketSync sync = (TicketSync) profile;
                        newItem.setLabel(sync.nickname);
                        ImageRequest
                                form = (ImageRequest) sync.avatar;
                        String imageUrl = form.key;
                    }
                }

                // Add item to the chat
                thisChat.entries.addElement(newItem);

                if (fromMe) {
                    // modFlag bits: 2 marks an added fromMe item, 4 marks an item from someone
                    // else, and 8 means older items were marked pending. The combined value
                    // becomes the flags of event 29.
                    modFlag |= 2;
                } else {
                    modFlag |= 4;
                }
            } else if (StringUtils.equal(cardData.refreshToken, "chat_status")) {
                // Add status cards in the list we created before
                statusCards.addElement(card);
            }
            --currCard; // Step back
        }

        // Mark the chat items covered by the latest status card of the selected user as old

        int numStatusCards = statusCards.size();
        boolean oldMsgMarkedOrClear = false;
        // statusCards is in reverse cardList order, so the backwards scan finds the matching card
        // with the lowest cardList index.
        if (numStatusCards >= 1) {
            chatwithUserId = thisChat.getSelection();
            currCard = numStatusCards - 1;

            while (currCard >= 0) {
                MessageSource statusCard = statusCards.elementAt(currCard);

                if (StringUtils.equal(((TicketData) statusCard).avatarUrl, chatwithUserId)) {
                    // This status card refers to this user
                    break;// Stop the loop and proceed
                }
                --currCard; // Step back
            }
            // If the loop was broken, currCard is the index of the status card to use
            if (currCard >= 0) {
                MessageSource readStatusCard = statusCards.elementAt(currCard);
                // Read out the timestamp for our further processing
                long upToTimeStamp = ((TicketData) readStatusCard).lastSync;
                chatwithUserId = thisChat.getSelection();
                // Count backwards from latest chat item
                currCard = thisChat.entries.size() - 1;
                // Items of the selected user are skipped. Items newer than upToTimeStamp are
                // stepped over, and older ones are marked pending. The scan stops at the first
                // item that is already pending.
                while (currCard >= 0) {
                    Object chatItem = thisChat.entries.elementAt(currCard);
                    // When there is no selection, no item is skipped.
                    if (chatwithUserId != null) {
                        if (StringUtils.equal(chatwithUserId,
                                ((Message) chatItem).url)) {
                            // Skip the items of the selected user
                            --currCard;
                            continue;
                        }
                    }

                    Message oldCI = (Message) chatItem;
                    if (oldCI.pending) {
                        // Everything before an item already marked is marked as well
                        break;
                    }
                    long chatItemTime = oldCI.time;
                    if (chatItemTime > upToTimeStamp) {
                        // Check previous chat item
                        --currCard;
                        continue;
                    }
                    // Mark this item as old and continue checking previous items
                    oldCI.pending = true;
                    --currCard;
                    oldMsgMarkedOrClear = true;
                }
                // Keep the newest read timestamp
                if (upToTimeStamp > thisChat.getLastEventTime()) {
                    thisChat.setLastEventTime(upToTimeStamp);
                }
            }
        }

        if (oldMsgMarkedOrClear) {
            modFlag |= 8;
        }

        // Notifications are sent only when at least one item from someone else was added.
        if ((modFlag & 4) != 0) {
            long lastSyncTime = thisChat.getLastEventTime();

            SortableVector<Message> chatItemsToNotify = new SortableVector<Message>();

            // Collect the items newer than the last sync time, from the latest backwards
            Message cIWIll = null;
            String dialogSel = thisChat.getSelection();

            currCard = thisChat.entries.size();
            // The pre-decrement starts at size - 1 and ends at 0. Collection stops at the first
            // item of the selected user or the first item not newer than lastSyncTime, so
            // chatItemsToNotify is ordered newest first.
            while (--currCard >= 0) {
                cIWIll = thisChat.entries.elementAt(currCard);
                if (dialogSel != null) {
                    if (StringUtils.equal(dialogSel, cIWIll.url)) {
                        // Stop at the first item of the selected user
                        break;
                    }
                }
                if (((Message) cIWIll).time > lastSyncTime) {
                    chatItemsToNotify.addElement(cIWIll);
                } else {
                    break;
                }
            }

            // Notify about the found items from the oldest to the latest
            currCard = chatItemsToNotify.size();
            // Reverse iteration dispatches the items oldest first.
            while (--currCard >= 0) {
                cIWIll = chatItemsToNotify.elementAt(currCard);
                thisChat.onEvent(thisChat.host, 29, 16, cIWIll);
            }

            // The latest notified item becomes the last sync time
            if (chatItemsToNotify.size() > 0) {
                // Element 0 is the newest collected item, so its time becomes the new last event
                // time.
                Message latestChatItem = (Message) chatItemsToNotify
                        .elementAt(0);
                lastSyncTime = latestChatItem.time;
                thisChat.setLastEventTime(lastSyncTime);
            }
        }

        // Notify the listeners of the chat about all changes in one event
        StringUtils.checkNotNull(thisChat);
        // This is sent even when modFlag is 0, for example when no status card matched.
        thisChat.onEvent(thisChat.host, 29, modFlag, thisChat);
    }

    @Override
    public boolean addListener(Event s) {
        return filter.addListener(s);
    }

    @Override
    public boolean removeListener(Event v) {
        return filter.removeListener(v);
    }

    @Override
    public void onEvent(EventSource v, int id, int flags, Object item) {
        EventBus bus = filter;
        StringUtils.checkNotNull(this);
        bus.dispatch(this, v, id, flags, item);
    }

    @Override
    public void setProperty(long key, Object item) {
        filter.values.put(key, item);
    }

    @Override
    public ItemCollection<Event> getListeners() {
        return filter.listeners;
    }
}
