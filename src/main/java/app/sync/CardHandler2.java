/*
 * Handles the items returned for one card. The nested listener reads each item's type field and
 * passes "card" items to handleCard and "card_request" items to handleCardRequest; any other type,
 * or a failure, reports (2, 2) with the card id to the callback. handleCard builds a CardManager
 * from the item and either posts it straight to the host or adds it to the session's card manager
 * and queues an accept request. Both handlers finish by reporting (2, 1) with the card id to the
 * callback.
 */
package app.sync;

import app.core.EventSource;
import app.core.Invite;
import app.location.api.RuleFilter;
import app.device.StringUtils;

public class CardHandler2 extends
		ActivityUpdater {
	
	public EventSource 		callback;

	public String 			cardId;

	public int						flags;
	
	public CardHandler2(
			MapHost context, EventSource callback, String cardId, int flags, Invite invite) {
		
		host = context;
		this.callback = callback;
		this.cardId = cardId;
		
		this.flags = flags;
		
	}


	public static class CardMessageListener extends ActivityUpdater.ActivityListener<CardHandler2> {
		
		public CardMessageListener(CardHandler2 owner) {

			this.owner = owner;
			
		}

		@Override
		public void onItem(BaseRequest2 source, RuleFilter item) {
			
			JsonValue									json = 				(JsonValue) item;

			String										type = 				json.getString("type");
			
			if (type.equals("card")) {
				
				owner.handleCard(json);
				
			}
			else if (type.equals("card_request")) {
				
				owner.handleCardRequest(json);
				
			}
			else {
				
				CardHandler2 handler = owner;

				handler.callback.onEvent(handler.host, 2, 2, handler.cardId);
				
			}
			
		}
		
		@Override
		public void onFailure(BaseRequest2 source, String message) {
			
			CardHandler2 handler = owner;

			handler.callback.onEvent(handler.host, 2, 2, handler.cardId);
			
		}
		
	}


	public final void handleCard(RuleFilter item) {
		
		CardManager 									card = 				new CardManager();

		card.setState(4);

		ModelUpdater.applySync(card, item);
		
		// The label is set after applySync, so this handler's cardId replaces whatever label the
		// item carried.
		card.label = 			cardId;
		
		
		// Bit 1 of flags chooses between posting the card to the host and adding it through the
		// card manager.
		boolean										isDirect = 							0 != (flags & 1);
		
		if (isDirect) {
			
			host.onEvent(host, 1, 33554432, card);
			
		}
		else {
			
			CardManager2 							manager = 	((Session2)host).getCardManager();
			
			// The card is only added when the manager has a host, the state set to 4 above is
			// still 4 after applySync, and the tag, the label and the local user's owner are all
			// non-empty.
			if (null != manager.host && 4 == card.state
					&& !StringUtils.isEmpty(card.tag)
					&& !StringUtils.isEmpty(card.label)
					&& !StringUtils.isEmpty(((TicketSync)((Session2)manager.host).getUserManager().localUser).owner)) {

				card.addCard(new CardMember());
				
				// When addCard returns false, no ticket task or request is queued.
				if (manager.addCard(card)) {
					
					// create a ticket
					
					CardTicketTask 							task = 	new CardTicketTask(manager.host, card);
											
					// The task's target is put in state 8 before the accept request, built from
					// that target's label, is queued.
					task.target.setState(8);

					BatchSyncManager				 		queue = 				((Session2)task.host).jobQueue;
					
					AcceptInviteRequest						request = 				new AcceptInviteRequest(
							new CardTicketTask.CardTicketListener(task),
							task.target.label, 
							null);
							
					((BatchSyncManager)queue).enqueue(request, true, true);

					
				}
				
			}
			
		}

		callback.onEvent(host, 2, 1, cardId);
		
	}

	public final void handleCardRequest(RuleFilter item) {
		
		CardItem										card = 				new CardItem();
		
		ModelUpdater.applyInviteEntry(card, item);
		
		host.onEvent(host, 1, 67108864, card);
		
		callback.onEvent(host, 2, 1, cardId);

	}
}
