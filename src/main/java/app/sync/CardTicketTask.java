package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;

public class CardTicketTask extends HostTask
{
	/**
	 * A reply of type "card" sets state 16 and applies the message to the card. Any other type, or
	 * an error, finishes the task.
	 */
	public static class CardTicketListener extends HostTask.Callback<CardTicketTask>
	{
		public CardTicketListener(CardTicketTask m)
		{
			task = m;
		}

		@Override
		public void                onSuccess(Call call,RuleFilter response)
		{
			String         csCompat_ResponseProperty_MessageType = "type";
			
			StringUtils.keyId(csCompat_ResponseProperty_MessageType);
			
			JsonValue message = (JsonValue) response;
			if (message.getString(csCompat_ResponseProperty_MessageType).equals("card"))
			{
				CardTicketTask owner = task;
				((Card) owner.card).setState(16);
				CardReader.apply(owner.card, message);
			}
			else CardTicketTask.finish(task);
		}
		
		@Override
		public void                onError(Call call,String err)
		{
			CardTicketTask.finish(task);
		}
	}

	public CardTicketTask(MapHost h, CardHolder ticket)
	{
		host = h;
		card = ticket;
	}

	/**
	 * Sets state 128, then hands the card to the card manager as complete.
	 */
	public static void finish(CardTicketTask p)
	{
		((Card) p.card).setState(128);
		CardService service = ((Session2) p.host).getCardManager();
		CardHolder ticket = p.card;
		((CardManager) service).complete(ticket);
	}

}
