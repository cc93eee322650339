package app.sync;

import app.device.ContactProvider;
import app.core.api.device.StringUtils;
import app.device.Tracked;
import app.core.api.events.ConnectionTarget;
import app.core.api.events.Event;
import app.core.api.events.EventSource;
import app.location.api.Component;
import app.location.api.ItemCollection;
import app.util.text.builders.StringBuilders;

/**
 * Event source for incoming messages. Adding, removing and dispatching listeners all go through
 * one EventBus owned by this object.
 */
public class MessageCenter implements MessageSink
{
	public EventBus center;
	public Host owner;
	public Tracked session;

	public class Updates implements ContactProvider
	{
		public Host owner;
		public ConnectionTarget channel;

		public Updates(Host owner, ConnectionTarget channel)
		{
			this.owner = owner;
			this.channel = channel;
		}

		public void updateSmsTime(Component holder, long time)
		{
			CookieJar config = (CookieJar)((Session2)owner).config;
			StringUtils.log("g.smsTs");
			// The timestamp is written only if it is newer, so the stored value never moves
			// backwards.
			if (time > ((JsonValue)config.store).getLong("g.smsTs"))
			{
				JsonValue store = (JsonValue)config.store;
				// With no value table the write is skipped, but the stores are still refreshed.
				if (store.values != null)
				{
					StringBuilders.putLong(time, store.values, "g.smsTs");
				}
				config.refreshStores();
			}
		}

		public void postMessage(boolean incoming, long timeTs, String grpId, String body)
		{
			// Messages that arrive after the session has stopped are dropped before any event is
			// dispatched.
			if (!((Session2)this.owner).running)
			{
				return;
			}
			MessageEvent msg = new MessageEvent(incoming, timeTs, grpId, body);
			this.channel.dispatch(this.owner, 65543, 1, msg);
			// The alert may be null. openUrl is still called, with the null alert.
			InviteContext alert = (InviteContext)JsonLoader.findJoinTarget(0, null, grpId);
			if (alert != null)
			{
				((ShareTarget)alert).updateTime = timeTs;
			}
			((Session2)this.owner).openUrl(body, 1, alert);
		}
		
	}

	public MessageCenter()
	{
		StringUtils.log("MessageCenter");
		this.center = new EventBus("MessageCenter");
	}

	@Override
	public boolean add(Event listener)
	{
		return this.center.add(listener);
	}

	@Override
	public boolean remove(Event listener)
	{
		return this.center.remove(listener);
	}

	@Override
	public ItemCollection<Event> getPending()
	{
		return this.center.pending;
	}

	@Override
	public void dispatch(EventSource source, int event, int code, Object extra)
	{
		// The bus is read before release(this), and this object is passed on as the sender.
		EventBus bus = this.center;
		StringUtils.release(this);
		bus.dispatch(this, source, event, code, extra);
	}

	@Override
	public void store(long key, Object value)
	{
		this.center.store.put(key, value);
	}
}
