/*
 * A named place that forwards listener management, events and properties to its own EventBus, and
 * dispatches each event with itself as the sender.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;
import app.core.Invite;
import app.device.StringUtils;
import app.location.api.ItemCollection;

public class CardItem implements TicketHandler {

  public String name;
  public Invite card;
  public TextListener image;
  public TextListener preview;
  public EventBus listeners;

  public CardItem() {
    StringUtils.checkNotNull( "CardActivity" );
    listeners = new EventBus( "CardActivity" );
  }

  @Override
  public boolean addListener( Event listener ) {
    return listeners.addListener( listener );
  }

  @Override
  public boolean removeListener( Event listener ) {
    return listeners.removeListener( listener );
  }

  @Override
  public ItemCollection<Event> getListeners() {
    return listeners.listeners;
  }

  @Override
  public void onEvent( EventSource source, int type, int event, Object data ) {
    EventBus listeners = this.listeners;
    StringUtils.checkReference( this );
    // The item is passed as sender, and the original source goes along as the second argument.
    listeners.dispatch( (EventSource)this, source, type, event, data );
  }

  @Override
  public void setProperty(long key, Object value ) {
    // Properties are kept in the bus's value map under the long key.
    listeners.values.put( key, value );
  }

  public void setName( String cardName ) {
  }
}
