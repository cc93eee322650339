/*
 * Wraps one EventBus: adding, removing and listing listeners and storing per-pairing properties go
 * straight to the bus, and onEvent re-dispatches each incoming event through it. context is only
 * stored by setContext.
 */
package app.sync;

import app.location.api.ItemCollection;
import app.core.Event;
import app.core.EventSource;
import app.device.StringUtils;

/**
Holds the listeners for pairing events and dispatches those events to them.
*/
public class PairingManager implements StatusListener
{
public MapHost context;
public EventBus pairing;

public PairingManager()
	{
	StringUtils.checkKey("PairingManager");
	pairing = new EventBus("PairingManager");
	}

public void setContext(MapHost foo) {context = foo;}

@Override
public boolean removeListener(Event s)
	{return pairing.removeListener(s);}
@Override
public boolean addListener(Event s)
	{return pairing.addListener(s);}
@Override
public ItemCollection<Event> getListeners()
	{return pairing.listeners;}

/**
Associate an arbitrary object with a pairing.
*/
@Override
public void setProperty(long pairingId, Object value)
	{pairing.values.put(pairingId, value);}

@Override
public void onEvent(EventSource source, int id, int flags, Object param)
	{
	EventBus bus = this.pairing;
	StringUtils.checkNotNull(this);
	// This manager is passed as the sender ahead of the original source, so listeners receive
	// both.
	bus.dispatch((EventSource)this, source, id, flags, param);
	}
}
