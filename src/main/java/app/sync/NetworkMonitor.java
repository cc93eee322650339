/*
 * Counts consecutive network failures for a session and tells listeners on its own EventBus when
 * the connection turns failing or recovers. It also logs both transitions to the session's
 * diagnostics. markOnline sends a separate event when the state first becomes 3.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;
import app.device.DeviceInfo;
import app.device.StringUtils;
import app.location.api.ItemCollection;

public class NetworkMonitor implements Session {

  public int failures;
  public MapHost owner;
  public int state;

  public EventBus listeners;

  public NetworkMonitor() {
    failures = 0;
    state = 1;
    StringUtils.checkNotNull( "NetworkManager" );
    listeners = new EventBus( "NetworkManager" );
  }
  
  // Report network status: failing on the fourth failure in a row, --------
  // recovered on the first success after more than three failures

  public void reportNetworkStatus( boolean success ) {
    // With no owner nothing is counted, so failures stays unchanged.
    if( owner == null ) {
      return;
    }
    boolean sessionEvent = false;
    if( !success ) {
      failures++;
      // Only the fourth failure fires event 1. Counts 1 to 3 stay quiet, and a fifth failure does
      // not fire again.
      sessionEvent = 4L == failures;
      if( sessionEvent ) {
        onEvent( owner, 5, 1, null );
        DiagnosticsReporter diagnostics = ( (Session2)owner ).diagnostics;
        diagnostics.addEvent( "network", "state", "failing" );
      }
    } else {
      // Any success resets the count. Event 2 fires only when the count was above 3, so a success
      // after 2 failures is silent.
      sessionEvent = 3L < failures;
      failures = 0;
      if( sessionEvent ) {
        onEvent( owner, 5, 2, null );
        DiagnosticsReporter diagnostics = ( (Session2)owner ).diagnostics;
        diagnostics.addEvent( "network", "state", "recovered" );
      }
    }
  }

  // Network status ---------------------------------------------------------

  public boolean isFailing() {
    // Uses the same threshold as the events: true from the fourth consecutive failure until the
    // next success.
    return 3L < failures;
  }

  public void markOnline() {
    DeviceInfo.getProtocolVersion();
    // State 3 is set once, so repeated calls send no further event 1024.
    if( state != 3 ) {
      state = 3;
      onEvent( owner, 5, 1024, null );
    }
  }
  
  // Listeners list implementation -------------------------------------------

  @Override
  public boolean removeListener( Event listener ) {
    return listeners.removeListener( listener );
  }

  @Override
  public boolean addListener( Event listener ) {
    return listeners.addListener( listener );
  }

  @Override
  public ItemCollection<Event> getListeners() {
    return listeners.listeners;
  }

  @Override
  public void onEvent( EventSource source, int type, int event, Object data ) {
    StringUtils.checkReference( this );
    listeners.dispatch( (EventSource) this, source, type, event, data );
  }

  @Override
  public void setProperty(long key, Object value ) {
    listeners.values.put( key, value );
  }
}
