package app.sync;

import app.core.ItemHolder;
import app.core.Member;
import app.device.SortableVector;
import app.location.api.Handler2;
import app.location.api.ItemCollection;

/**
 * A collection of cards attached to a parent session.
 */

public interface CardContainer extends ItemHolder, Handler2 {

  /**
   * In CardGroup, null detaches the listeners and non-null creates cards for the tracked users.
   */
  public void         setParent(MapHost owner);

	public void     addCard(TicketStore card);

  public void         updateCard(TicketStore card, String label);

  public void         setTitle(String title);

  public void         removeCard(TicketStore card);

  public MapHost    getParent();

  public void         setStatus(int status);

  /**
   * CardGroup acts only for depth 1 here and depth 0 in hideCards.
   */
  public void         showCards(int depth);

  public void         hideCards(int depth);

  public long         getId();

  public void         onCardsLoaded(SortableVector<TicketStore> data);

  public void         setTimestamp(long timestamp);

  public String       getGroupId();

  public String       getName();

  /**
   * 1 gone, 2 being fetched, 4 ready, 6 closing.
   */
  public int          getState();

  public ItemCollection<Member> getMembers();

  public ItemCollection<Member> sortedMembers(boolean sort);

  public Member       findCard(String id);

}
