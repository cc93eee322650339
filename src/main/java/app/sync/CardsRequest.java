/*
 * Request for one card, built as a relative path with three boolean query flags that choose
 * whether members, invites and objects are included. Results go to the BaseRequest2 callback.
 */
package app.sync;

public class CardsRequest extends BaseRequest2 {

  public String cardId;
  public boolean withMembers;
  public boolean withInvites;
  public boolean withObjects;

  public CardsRequest(
    Callback callback,
    String id,
    boolean members,
    boolean invites,
    boolean objects )
  {
    this.callback = callback;
    this.cardId = id;
    this.withMembers = members;
    this.withInvites = invites;
    this.withObjects = objects;
  }

  @Override
  public boolean appendTo( StringBuilder buffer ) {
    // With id "42" and only members requested, this builds
    // cards/42?members=true&invites=false&objects=false.
    buffer.append( "cards/" );
    buffer.append( cardId );
    buffer.append( "?members=" );
    buffer.append( withMembers ? "true" : "false" );
    buffer.append( "&invites=" );
    buffer.append( withInvites ? "true" : "false" );
    buffer.append( "&objects=" );
    buffer.append( withObjects ? "true" : "false" );
    return true;
  }
  
  @Override
  public int getStatus() {
    return 1;
  }
}
