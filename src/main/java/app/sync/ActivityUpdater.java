/*
 * Keeps a host session and a target card manager. Its listener first runs its own item handler,
 * then parses the reply's "activity" element into message sources and adds them to the target's
 * card list model. flush sets the target to state 1 and removes it from the host's card manager.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.core.MessageSource;
import app.location.api.Component;
import app.location.api.RuleFilter;

public class ActivityUpdater implements Component
{
	public static abstract class ActivityListener<T> implements BaseRequest2.Callback
	{
		public T owner;

		@Override
		public void onSuccess(BaseRequest2 request, RuleFilter result, RuleFilter item)
		{
			this.onItem(request, result);

			// The owner field is cast to ActivityUpdater, so it must hold one. With a null target
			// or a null item, no cards are added.
			ActivityUpdater updater = (ActivityUpdater)this.owner;
			if (updater.target != null)
			{
				if (item != null)
				{
					StringUtils.log("activity");
					RuleFilter json = ((JsonValue)item).getElement("activity");
					if (json != null)
					{
						SortableVector<MessageSource> members = new SortableVector<MessageSource>();
						ModelUpdater.parseMembers(members, json);
						CardManager target = updater.target;
						CardListController model = (CardListController)((CardManager)target).model;
						model.addCards(members);
					}
				}
			}
		}

		public void onItem(BaseRequest2 request, RuleFilter result)
		{
			throw null;
		}
	}

	public void flush()
	{
		((CardManager)this.target).setState(1);
		((Session2)this.host).getCardManager().removeCard(this.target);
	}

	public MapHost host;
	public CardManager target;
}
