/*
 * Invite request for one ticket, addressed as tickets/<ticketId>/create_invite. The constructor
 * needs a Ticket callback and copies its message and id before prepare. On completion it notifies
 * the ticket's listener, and for a type 7 share target it fetches that address's group when a
 * boolean config setting is true.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;

public class CreateInviteRequest extends MessageRequest {
	public String ticketId;
	
	public CreateInviteRequest(
		ExpiringRecord callbackObj, InviteContext requestObj, MapHost contextObj) {
		callback = callbackObj;
		type = 4;
		pendingEvent = 4096;
		successEvent = 8192;
		failureEvent = 65536;
		payload = requestObj;
		context = contextObj;
		text = ((Ticket)callbackObj).message;
		ticketId = ((Ticket)callbackObj).ticketId;
		prepare();
	}
	
	public void appendBase(StringBuilder sb) {
		sb.append("tickets/");
		sb.append(ticketId);
		sb.append("/create_invite");
	}
	
	public void onDone() {
		((Ticket)callback).listener.onInviteAdded((ExpiringRecord) callback, payload);
		if (7 == ((ShareTarget)payload).type) {
			RuleFilter settings = 
				((Session2)context).config.store;
			StringUtils.trace("g.pGrAWa");
			if (((JsonValue)settings).getBoolean("g.pGrAWa")) {
				((Session2)context).getGroupManager().
					getGroup(((ShareTarget)payload).address);
			}
		}
	}
}
