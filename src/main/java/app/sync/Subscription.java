/*
 * Extends the activity updater with a card listener and card data, and defines a listener for two
 * events. On event 1 with bit 0x200000 set, a sortable item whose ticket code matches the key
 * supplies the config's ticket. The card listener is then notified with event 24 and code 64, and
 * the listener detaches. On event 2 with bit 0x2, the card member's pending handle is cleared and
 * the listener detaches.
 */
package app.sync;

import app.device.StringUtils;
import app.core.Event;
import app.core.EventSource;
import app.core.SortableItem;

public class Subscription extends ActivityUpdater
{
	public static class SubscriptionListener implements Event
	{
		public Subscription owner;
		public String key;

		public SubscriptionListener(Subscription owner, String key)
		{
			this.owner = owner;
			this.key = key;
		}

		@Override
		public void onEvent(EventSource source, int event, int code, Object extra)
		{
			if (1 == event)
			{
				if (0 != (code & 0x200000))
				{
					SortableItem item = (SortableItem)extra;
					if (!StringUtils.equal(((Ticket)item.getTicket()).code, this.key)) {
						return;
					}
					this.owner.config.ticket = (ExpiringRecord)item.getTicket();
					Event listener = this.owner.listener;
					listener.onEvent(this.owner.host, 24, 64, listener);
					source.removeListener(this);
				}
			}
			else if (2 == event)
			{
				if (0 != (code & 0x2))
				{
					CardMember member = (CardMember)this.owner.listener;
					member.setPendingHandle(null);
					StringUtils.release(this);
					source.removeListener(this);
				}
			}
		}
	}

	
	public CardListener listener;
	public CardData config;

	public Subscription(MapHost host, CardListener listener, CardData config)
	{
		this.host = host;
		this.listener = listener;
		this.config = config;
	}

}
