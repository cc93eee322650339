package app.sync;

import app.core.Assignment;
import app.core.EventSource;
import app.core.Event;
import app.core.Member;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemCollection;
import app.location.api.RuleFilter;
import java.util.Comparator;
import java.util.Vector;

/**
 * A card holder, backed by a sortable list of cards. Creates a card for
 * each tracked assignment of the parent session and sorts the cards on
 * demand.
 */

public class CardGroup implements CardContainer {

  /**
   * Session this group is attached to. It is set by setParent and passed as the event source when
   * cards are added or removed.
   */
  public MapHost parent;

  // Listens to the parent session and to the assignments of the cards.
  // Exists only while a parent is set.
  public CardListener listener;

  /**
   * Cards stay in insertion order until sortedMembers(true) runs a pending sort.
   */
  public SortableVector<Member> cards = new SortableVector<Member>();
  public Comparator<Member>         comparator = new PoiEntry.PriorityComparatorImpl();
  /**
   * Set by the listener when an assignment reports mask 0x4000. Cleared only by
   * sortedMembers(true), just before it sorts.
   */
  public boolean                          sortPending = false;
  /**
   * When true, viewers that join later are also passed to startTracking. Only showCards and
   * hideCards change it.
   */
  public boolean                                expanded = false;

  // Event dispatch helper.
  public EventBus                                group;


  public CardGroup()
  {
    StringUtils.checkKey("Group");

    group = new EventBus("Group");
  }


  public int getState()
  {
    return 4;
  }

  public String getGroupId()
  {
    return null;
  }

  public long getId()
  {
    return 0L;
  }

  public String getName()
  {
    return null;
  }


  public void setProperty(long key, Object item)
  {
    group.values.put(key,item);
  }

  public boolean addListener(Event event)
  {
    return group.addListener(event);
  }

  public boolean removeListener(Event event)
  {
    return group.removeListener(event);
  }

  public void onEvent(EventSource source, int event, int mask, Object data)
  {
    StringUtils.checkNotNull(this);
    group.dispatch((EventSource) this,source,event,mask,data);
  }

  public ItemCollection<Event> getListeners()
  {
    return group.listeners;
  }


  public void readFrom(RuleFilter rule)
  {
    // n.a.
  }

  public void writeTo(RuleFilter rule, int priority)
  {
    // n.a.
  }


  /**
   * Sorts only if refresh is true and a sort is pending. With refresh false the flag stays set.
   * The cards field itself is returned, so later changes show through.
   */
  public ItemCollection<Member> sortedMembers(boolean refresh)
  {
    if (refresh && sortPending) {

      sortPending = false;

      // Sort the items based on comparator class.
      cards.sort(comparator);
    }

    return cards;
  }


  public void onCardsLoaded(SortableVector<TicketStore> data)
  {
    // n.a.
  }

  /**
   * A non-null parent creates a new listener. A null parent tears down the listener left by an
   * earlier non-null call, so that call must come first.
   */
  public void setParent(MapHost parent)
  {
    this.parent = parent;

    // Attach a listener only while a parent is set.

    if (null != this.parent) {

      StringUtils.checkNotNull(this);
      CardGroup p = this;

      listener = new CardListener(p);
      listener.parent = this.parent;

      // Tracked users are read once here. Viewers added later arrive as event 65538 with mask
      // 0x20.
      Vector data = ((Session2) listener.parent).getUserManager().trackedUsers;

      int i, len;
      // Each addCardFor dispatches an add event and registers the listener on that assignment.
      for (i = 0, len = data.size(); i < len; i++) {

        listener.addCardFor((Assignment) data.elementAt(i));
      }

      // The listener is registered on the session only after the existing viewers have cards.
      EventSource target = listener.parent;
      StringUtils.checkNotNull(listener);
      target.addListener(listener);
    }

    else {

      // Remove listeners and tear down.
      EventSource target = listener.parent;
      StringUtils.checkNotNull(listener);
      target.removeListener(listener);

      // The owner is this group, so these are the cards whose targets addCardFor subscribed to.
      Vector cards = (SortableVector)
      				listener.owner.sortedMembers(false);

      int i, len;
      len = cards.size();
      if (len > 0) {

        for (i = 0; i < len; i++) {

          target = ((Member) cards.elementAt(i)).getOwner();
          if (null != target) {
            target.removeListener(listener);
          }
        }
      }

      // The parent is cleared before the reference is dropped, so a listener still held elsewhere
      // no longer points at the session.
      listener.parent = null;
      listener = null;
    }
  }

  public MapHost getParent()
  {
    return parent;
  }

  /**
   * Returns null for a null or empty label. Cards with an empty label are skipped. The first match
   * in the current order wins, which may be sorted.
   */
  public Member findCard(String label)
  {
    if (StringUtils.isEmpty(label)) {
      return null;
    }

    TicketStore item;
    int      i, len;

    for (i = 0, len = cards.size(); i < len; i++) {

      item = (TicketStore) cards.elementAt(i);

      String item_label = item.getLabel();
      if (!StringUtils.isEmpty(item_label)) {

        if (label.equals(item_label)) {
          return item;
        }
      }
    }

    return null;
  }

  /**
   * Appends without setting sortPending and notifies with mask 16, the same mask addCardFor uses.
   * The source is null while no parent is set.
   */
  public void addCard(TicketStore card)
  {
    cards.addElement(card);

    // Notify the listeners of the group.
    onEvent(parent, 10, 16, card);
  }


  /**
   * removeElement drops only the first equal entry. Mask 32 is dispatched even if the card was not
   * in the list.
   */
  public void removeCard(TicketStore card)
  {
    cards.removeElement(card);

    // Notify the listeners of the group.
    onEvent(parent, 10, 32, card);
  }


  public void updateCard(TicketStore card, String label)
  {
    // n.a.
  }


  public void setTitle(String title)
  {
    // n.a.
  }

  public void setTimestamp(long timestamp)
  {
    // n.a.
  }

  public void setStatus(int status)
  {
    // n.a.
  }

  public void refresh()
  {
    if (null == parent) {
    }
  }


  /**
   * Acts only for filter 1 and only while a parent is set. Otherwise expanded stays unchanged.
   */
  public void showCards(int filter)
  {
    if (1 != filter) {
      return;
    }

    if (null != parent) {

      expanded = true;

      ((Session2) parent).getUserManager().stopTrackingAll();
    }
  }

  /**
   * Acts only for filter 0 and only while a parent is set.
   */
  public void hideCards(int filter)
  {
    if (0 != filter) {
      return;
    }

    if (null != parent) {

      expanded = false;

      ((Session2) parent).getUserManager().stopAllTracking(false);
    }
  }

  /**
   * Always applies a pending sort before returning.
   */
  public ItemCollection<Member> getMembers()
  {
    return sortedMembers(true);
  }


  /**
   * Listener implementation for CardGroup
   */

  public static class CardListener implements Event {

    public MapHost parent;
    public CardGroup owner;

    public CardListener(CardGroup owner)
    {
      this.owner = owner;
    }


    /**
     * Each branch tests one mask bit in order, so the first set bit wins: 0x20 before 0x40 for
     * event 65538, and 0x40 before 2 for event 3.
     */
    public void onEvent(EventSource source, int event, int mask, Object data)
    {
      if (65538 == event) {

        if (0 != (mask & 0x20)) {

          Assignment viewer = (Assignment) data;

          // The card exists before tracking starts for this viewer.
          addCardFor(viewer);

          // Start tracking this viewer if the group is expanded.
          if (owner.expanded) {
            ((Session2) source).getUserManager().startTracking(viewer);
          }
        }
        else if (0 != (mask & 0x40)) {

          Assignment viewer = (Assignment) data;

          // The card is removed first, then the listener is detached from the viewer, reversing
          // addCardFor.
          TicketStore card = (TicketStore) findCardFor(viewer);
          if (null != card) {
            owner.removeCard(card);
          }

          StringUtils.checkNotNull(this);
          viewer.removeListener(this);
        }
      }

      if (1 == event) {

        if (0 != (mask & 0x4000)) {

          // Only the first change after a sort sends mask 64. Later changes are merged until the
          // flag is cleared. Without a parent the flag is still set, but nothing is sent.
          if (!owner.sortPending) {

            owner.sortPending = true;

            // Notify the listeners that the cards have to be sorted.

            if (null != owner.parent) {

              StringUtils.checkNotNull(owner);
              owner.onEvent(owner.parent, 10, 64, owner);
            }
          }
        }
      }

      // Relay updates of an assignment as card events.

      if (3 == event) {

        if (0 != (mask & 0x40)) {

          // The session's event is relayed with the matching card as data, so listeners of the
          // group get cards, not assignments.
          TicketStore card = (TicketStore) findCardFor((Assignment) data);
          if (null != card) {
            owner.onEvent(source, 10, 1024, card);
          }
        }


        else if (0 != (mask & 2)) {

          TicketStore card = (TicketStore) findCardFor((Assignment) data);
          if (null != card) {
            owner.onEvent(source, 10, 512, card);
          }
        }
      }
    }

    /**
     * Matches by identity on the target. It passes refresh false, so looking up a card never
     * triggers a sort.
     */
    public final Member findCardFor(Assignment viewer)
    {
      SortableVector  cards = (SortableVector) owner.sortedMembers(false);
      int                 i, len;
      Member       card;

      for (i = 0, len = cards.size(); i < len; i++) {

        card = (Member) cards.elementAt(i);

        if (viewer == card.getOwner()) {
          return card;
        }
      }

      return null;
    }

    /**
     * Calling this twice for one viewer adds two cards and registers the listener twice.
     */
    public final void addCardFor(Assignment viewer)
    {
      ViewerSource card = new ViewerSource(viewer, null);

      owner.cards.addElement(card);

      owner.onEvent(owner.parent, 10, 16, card);

      // Listen for updates of this assignment.
      viewer.addListener(this);
    }

  }
}
