/*
 * Provides an event source backed by its own bus named "MessageCenter", plus an Updates helper
 * bound to a host session and a channel. Updates moves the stored SMS timestamp forward only. It
 * turns each posted message into an event on the channel, then opens the message body through the
 * session, passing the sent invite whose address matches the group id.
 */
package app.sync;

import app.device.ContactProvider;
import app.device.StringUtils;
import app.device.Tracked;
import app.core.EventSource;
import app.core.Invite;
import app.core.Event;
import app.location.api.Component;
import app.location.api.ItemCollection;

public class MessageCenter implements EventSource
{
	public EventBus center;
	public MapHost owner;
	public Tracked session;

	public class Updates implements ContactProvider
	{
		public MapHost owner;
		public EventSource channel;

		public Updates(MapHost owner, EventSource channel)
		{
			this.owner = owner;
			this.channel = channel;
		}

		public void updateSmsTime(Component holder, long time)
		{
			AppConfig config = ((Session2)owner).config;
			StringUtils.log("g.smsTs");
			// The stored "g.smsTs" value only rises, so an older or equal time is ignored. The
			// config is saved for any newer time, even when the store has no members map to write
			// into.
			if (time > ((JsonValue)config.store).getLong("g.smsTs"))
			{
				JsonValue store = (JsonValue)config.store;
				if (store.members != null)
				{
					store.putLong("g.smsTs", time);
				}
				config.saveConfig();
			}
		}

		public void postMessage(boolean incoming, long timeTs, String grpId, String body)
		{
			if (!((Session2)this.owner).started)
			{
				return;
			}
			// Event 65543 with code 1 carries the MessageEvent. Nothing is posted once the session
			// has stopped.
			MessageEvent msg = new MessageEvent(incoming, timeTs, grpId, body);
			this.channel.onEvent(this.owner, 65543, 1, msg);
			// The alert may be null. openUrl is still called, with the null alert.
			// The invite this session sent to that address, if any.
			InviteContext alert = null;
			// Every sent invite is scanned, so when several match the address the last one wins,
			// and its update time becomes the message time.
			for (Invite sent : ((Session2)this.owner).sentInvites)
			{
				if (StringUtils.equal(((ShareTarget)sent).address, grpId))
					alert = (InviteContext)sent;
			}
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
	public boolean addListener(Event listener)
	{
		return this.center.addListener(listener);
	}

	@Override
	public boolean removeListener(Event listener)
	{
		return this.center.removeListener(listener);
	}

	@Override
	public ItemCollection<Event> getListeners()
	{
		return this.center.listeners;
	}

	@Override
	public void onEvent(EventSource source, int event, int code, Object extra)
	{
		EventBus bus = this.center;
		StringUtils.release(this);
		bus.dispatch(this, source, event, code, extra);
	}

	@Override
	public void setProperty(long key, Object value)
	{
		this.center.values.put(key, value);
	}
}
