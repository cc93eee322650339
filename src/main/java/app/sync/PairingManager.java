package app.sync;

import app.location.api.ItemCollection;
import app.model.Event;
import app.model.EventSource;
import app.model.EventTarget;
import app.device.StringUtils;

/**
Holds the listeners for pairing events and dispatches those events to them.
*/
public class PairingManager implements StatusListener
{
/**
 * Listeners added through add receive every dispatchEvent, with this manager passed as the target.
 */
public MapHost context;
public EventBus pairing;

public PairingManager()
	{
	StringUtils.checkKey("PairingManager");
	// The bus carries the name "PairingManager".
	pairing = new EventBus("PairingManager");
	}

public void setContext(MapHost foo) {context = foo;}

@Override
public boolean remove(Event s)
	{return pairing.remove(s);}
@Override
public boolean add(Event s)
	{return pairing.add(s);}
@Override
public ItemCollection<Event> getListeners()
	{return pairing.listeners;}

/**
Associate an arbitrary object with a pairing.
*/
@Override
public void putEntry(long pairingId, Object value)
	{pairing.entries.put(pairingId, value);}

@Override
public void dispatchEvent(EventSource source, int id, int flags, Object param)
	{
	EventBus bus = this.pairing;
	StringUtils.checkNotNull(this);
	bus.dispatch((EventTarget)this, source, id, flags, param);
	}
}
