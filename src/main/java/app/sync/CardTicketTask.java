/*
 * Runs one card ticket request for a target card manager, with the nested listener reading each
 * response item. A message whose "type" is "card" puts the target in state 16 and applies the
 * message to it through ModelUpdater. Any other message, or a failed call, goes to finish.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;

public class CardTicketTask extends ActivityUpdater
{
	public static class CardTicketListener extends ActivityUpdater.ActivityListener<CardTicketTask>
	{
		public CardTicketListener(CardTicketTask m)
		{
			owner = m;
		}

		@Override
		public void                onItem(BaseRequest2 call,RuleFilter response)
		{
			String         csCompat_ResponseProperty_MessageType = "type";
			
			StringUtils.keyId(csCompat_ResponseProperty_MessageType);
			
			JsonValue message = (JsonValue) response;
			// Only the exact string "card" applies the sync; every other type value ends the task
			// through finish instead.
			if (message.getString(csCompat_ResponseProperty_MessageType).equals("card"))
			{
				CardTicketTask owner = this.owner;
				owner.target.setState(16);
				ModelUpdater.applySync(owner.target, message);
			}
			else CardTicketTask.finish(owner);
		}
		
		@Override
		public void                onFailure(BaseRequest2 call,String err)
		{
			CardTicketTask.finish(owner);
		}
	}

	public CardTicketTask(MapHost h, CardManager ticket)
	{
		host = h;
		target = ticket;
	}

	/**
	 * Sets state 128 (failed), then the card manager drops the card.
	 */
	public static void finish(CardTicketTask p)
	{
		p.target.setState(128);
		CardManager2 service = ((Session2) p.host).getCardManager();
		CardManager ticket = p.target;
		service.removeCard(ticket);
	}

}
