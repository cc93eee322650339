package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;

public class CreateInviteRequest extends MessageRequest {
	public String ticketId;
	
	public CreateInviteRequest(
		ExpiringRecord callbackObj, InviteContext requestObj, MapHost contextObj) {
		callback = callbackObj;
		successCode = 4;
		errorCode = 4096;
		rejectCode = 8192;
		fallbackCode = 65536;
		resource = callbackObj;
		payload = requestObj;
		context = contextObj;
		text = ((Ticket)callbackObj).message;
		ticketId = ((Ticket)callbackObj).ticketId;
		prepare();
	}
	
	/**
	 * Builds the relative path, e.g. ticketId "42" gives "tickets/42/create_invite".
	 */
	public void appendBase(StringBuilder sb) {
		sb.append("tickets/");
		sb.append(ticketId);
		sb.append("/create_invite");
	}
	
	public void onDone() {
		((Ticket)resource).listener.onResult(resource, payload);
		// Only for type 7 is the group for address fetched, and only when the settings flag traced
		// just before is true.
		if (7 == type) {
			RuleFilter settings = 
				((SettingsStore)((Session2)context).config).settings;
			StringUtils.trace("g.pGrAWa");
			if (((JsonValue)settings).getBoolean("g.pGrAWa")) {
				((GroupManager)((Session2)context).getGroupManager()).
					getGroup(address);
			}
		}
	}
}
