/*
 * Keeps one card's member cards, places and routes together with a state value, and reports
 * changes to listeners on its own EventBus with type 22. The event codes are 1 for a state change,
 * 32/64 for a card added or removed, 128/256 for places and 512/1024 for routes. Card and place
 * changes are posted through DeferredAction, while state and route changes are dispatched at once.
 * Server work runs only in state 16: entering that state starts loadNearby, and requestDetails and
 * addRouteItem also need the owner Session2's consent before they queue a request on the session's
 * job queue.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;
import app.core.ItemHolder;
import app.core.ServiceBase;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemCollection;

public class CardManager implements ItemHolder {

  public EventBus logger;
  /**
   * When null, card, place and state changes send no event and loadNearby does nothing.
   */
  public MapHost owner;
  /**
   * Given to each added card as its display name and to each place as its name; loadNearby needs
   * it to be non-empty.
   */
  public String tag;
  /** The invite code the card was opened from. */
  public String label;
  public String title;
  public String description;
  /**
   * Starts at 1; only state 16 enables the server requests below.
   */
  public int state;
  public SortableVector<CardListener> cards;
  public SortableVector<TicketHandler> places;
  public SortableVector<ServiceBase> routes;
  /**
   * The last added card whose isCardResolved returned true.
   */
  public CardListener activeCard;
  public CardListController model;
  /**
   * Set when loadNearby starts its work. No method here sets it back to false, so loadNearby does
   * its work at most once per instance unless other code clears the flag.
   */
  public boolean loading;

  public CardManager() {
    StringUtils.checkNotNull( "Card" );
    logger = new EventBus( "Card" );
    state = 1;
    cards = new SortableVector<CardListener>();
    places = new SortableVector<TicketHandler>();
    routes = new SortableVector<ServiceBase>();
    model = new CardListController();
    loading = false;
  }
  
  /**
   * Linear search that returns the first place whose name is equal to the argument, or null.
   */
  public TicketHandler findPlaceByName( String name ) {
    int size = places.size();
    for( int i = 0; i < size; i++ ) {
      TicketHandler place = places.elementAt( i );
      // Every place must be a CardItem, as this cast and the one in addPlace require.
      if( StringUtils.equal( name, ( (CardItem)place ).name ) ) {
        return place;
      }
    }
    return null;
  }

  public CardListener findCardByTitle( String name ) {
    int size = cards.size();
    for( int i = 0; i < size; i++ ) {
      CardListener card = cards.elementAt( i );
      // Matches on the card's getId(), not on its title.
      if( StringUtils.equal( name, card.getId() ) ) {
        return card;
      }
    }
    return null;
  }

  public ServiceBase findRouteByName( String name ) {
    int size = routes.size();
    for( int i = 0; i < size; i++ ) {
      ServiceBase route = routes.elementAt( i );
      if( StringUtils.equal( name, route.getName() ) )
      {
        return route;
      }
    }
    return null;
  }

  public ItemCollection<TicketHandler> getPlaces() {
    return places;
  }
  
  public ItemCollection<ServiceBase> getRoutes() {
    return routes;
  }

  public int getState() {
    return state;
  }

  /**
   * The route (a card object) is removed on the server, only in state 16 and with consent;
   * otherwise the call is ignored. ErrorHandler removes it locally once the server did.
   */
  public void requestDetails( ServiceBase route ) {
    if( route == null ) {
      return;
    }
    if( state != 16 ) {
      return;
    }
    if( !( (Session2)owner ).getConsentManager().hasConsent() ) {
      return;
    }
    ServiceListener2 routeItem = (ServiceListener2)route;
    ErrorHandler errorHandler = new ErrorHandler( owner, this, routeItem );
    BatchSyncManager net = ( (Session2)errorHandler.host ).jobQueue;
    StringUtils.checkReference( errorHandler );
    // The request reports to a callback that wraps the handler, and it takes its manager and route
    // from the handler's fields.
    ErrorHandler.ErrorCallback callback = new ErrorHandler.ErrorCallback( errorHandler );
    CardManager mgr = errorHandler.target;
    ServiceListener2 routeItem2 = errorHandler.errorInfo;
    CardObjectRequest task = new CardObjectRequest( callback, mgr, routeItem2 );
    ( (BatchSyncManager)net ).enqueue( task, true, true );
  }

  public CardModel getLocation() {
    CardListController model = this.model;
    return model != null ? model.cardModel : null;
  }

  /**
   * Adds the route locally and announces it with event 512 before the server request is queued.
   */
  public void addRouteItem( ServiceBase route ) {
    if( route == null ) {
      return;
    }
    // only routes without a name yet are added
    if( route.getName() != null ) {
      return;
    }
    if( state != 16 ) {
      return;
    }
    if( !( (Session2)owner ).getConsentManager().hasConsent() ) {
      return;
    }
    ServiceListener2 routeItem = (ServiceListener2)route;
    routes.addElement( routeItem );
    routeItem.notifyStart( owner, tag );
    onEvent( owner, 22, 512, routeItem );
    // A TicketAccess bundles owner, manager and route; its AccessCallback receives the
    // CardObjectsRequest result.
    TicketAccess routesHandler = new TicketAccess( owner, this, routeItem );
    BatchSyncManager net = ( (Session2)routesHandler.host ).jobQueue;
    CardObjectsRequest task = new CardObjectsRequest(
      new TicketAccess.AccessCallback( routesHandler ),
      routesHandler.target,
      routesHandler.invite
    );
    ( (BatchSyncManager)net ).enqueue( task, true, true );
  }

  public void setState( int status ) {
    // Setting the current state again is ignored and sends no event.
    if( status == state ) {
      return;
    }
    state = status;
    // Entering state 16 starts loadNearby before listeners hear of the change. This happens even
    // with no owner, in which case loadNearby returns without doing any work.
    if( 16 == state ) {
      loadNearby();
    }
    if( owner == null ) {
      return;
    }
    StringUtils.checkReference( this );
    // Event 1 carries the manager itself as data.
    onEvent( owner, 22, 1, this );
  }
  
  public void addCard( CardListener card ) {
    card.setDisplayName( tag );
    cards.addElement( card );
    CardMember db = (CardMember)card;
    // The check is repeated after attach, so a card that is resolved once attached also becomes
    // the active card.
    if( db.isCardResolved() ) {
      activeCard = card;
    }
    if( owner == null ) {
      return;
    }
    db.attach( owner );
    if( db.isCardResolved() ) {
      activeCard = card;
    }
    // Posted through DeferredAction instead of being dispatched at once.
    DeferredAction.post( owner, this, 22, 32, card );
  }

  public void removeCard( CardListener card ) {
    CardMember db = (CardMember)card;
    // Removing any resolved card clears activeCard, including when a different resolved card is
    // the active one.
    if( db.isCardResolved() ) {
      activeCard = null;
    }
    // The card is detached step by step before it leaves the list: its name, its handle, its
    // store's listener and session, its listener bus and its handles. Its store must be a
    // ServerSession.
    db.setDisplayName( null );
    db.releaseHandle();
    ServerSession g2 = (ServerSession)db.store;
    g2.listener = null;
    g2.session = null;
    db.listeners.release();
    db.activeHandle = null;
    db.pendingHandle = null;
    db.context = null;
    cards.removeElement( db );
    if( owner == null ) {
      return;
    }
    StringUtils.checkReference( this );
    // Event 64 carries the removed card.
    DeferredAction.post( owner, (Event)this, 22, 64, db );
  }
  
  public void addRoute( ServiceListener2 route ) {
    // Unlike card and place changes, route changes are dispatched at once with no check for a
    // missing owner.
    routes.addElement( route );
    route.notifyStart( owner, tag );
    onEvent( owner, 22, 512, route );
  }

  public void removeRoute( ServiceListener2 route ) {
    routes.removeElement( route );
    // The route is stopped after it leaves the list, and then event 1024 announces the removal.
    route.stop();
    onEvent( owner, 22, 1024, route );
  }
  
  public void addPlace( TicketHandler place ) {
    CardItem placeItem = (CardItem)place;
    // Every place gets the manager's tag as its name.
    placeItem.setName( tag );
    places.addElement( placeItem );
    if( owner == null ) {
      return;
    }
    StringUtils.checkReference( this );
    DeferredAction.post( owner, (Event)this, 22, 128, placeItem );
  }
  
  public void removePlace( TicketHandler place ) {
    CardItem placeItem = (CardItem)place;
    // The name is cleared before the place leaves the list.
    placeItem.setName( (String)null );
    places.removeElement( placeItem );
    if( owner == null ) {
      return;
    }
    StringUtils.checkReference( this );
    DeferredAction.post( owner, (Event)this, 22, 256, placeItem );
  }

  ///////////////////////////
  // Helping methods

  public final void loadNearby() {
    // Needs loading to be false, an owner, state 16 and a non-empty tag.
    if( loading ) {
      return;
    }
    if( owner != null && 16 == state && !StringUtils.isEmpty( tag ) ) {
      loading = true;
      // Starts a LoginRequest, then queues invite answers for places, then refreshes through
      // CardSync.
      new LoginRequest( owner, this, true, true, true ).start();
      int count = places.size();
      for( int i = 0; i < count; i++ ) {
        TicketHandler place = (TicketHandler)places.elementAt( i );
        CardInviteRequest request = new CardInviteRequest( owner, this, place );
        // Only a place with an empty name and an invite whose status is 0 gets an answer.
        if(    StringUtils.isEmpty( ( (CardItem)request.card ).name )
            && request.invite != null
            && ( (ShareTarget)request.invite ).status == 0 )
        {
          int type = ( (ShareTarget)request.invite ).type;
          // An invite of type 3 is accepted when the host is visible by ShareTarget.isVisibleFor.
          // Any other type is accepted when isContactType accepts that type.
          if( type != 3 ) {
            request.isAccepted = ShareTarget.isContactType( type );
          } else {
            request.isAccepted = ShareTarget.isVisibleFor( request.host );
          }
          ( (ShareTarget)request.invite ).status = 1;
          // The status was just set to 1, so a later pass skips this invite.
          BatchSyncManager net = ( (Session2)request.host ).jobQueue;
          InvitesRequest task = new InvitesRequest( new CardInviteRequest.CardInviteHandler( request ), request.target, request.card, request.isAccepted );
          ( (BatchSyncManager)net ).enqueue( task, true, true );
        }
      }
      // refresh(1) runs only after every qualifying invite request has been queued.
      new CardSync( owner, this ).refresh( 1 );
    }
  }

////////////////////////
// Listeners list implementation

  @Override
  public boolean addListener( Event listener ) {
    // Listener management and events delegate to the logger bus.
    return logger.addListener( listener );
  }

  @Override
  public ItemCollection<Event> getListeners() {
    return logger.listeners;
  }

  @Override
  public void onEvent( EventSource source, int type, int event, Object data ) {
    StringUtils.checkReference( this );
    // The manager is passed as sender, and the given source goes along as the second argument.
    logger.dispatch( (EventSource)this, source, type, event, data );
  }

  @Override
  public void setProperty(long key, Object value ) {
    logger.values.put( key, value );
  }

  @Override
  public boolean removeListener( Event listener ) {
    return logger.removeListener( listener );
  }
}
