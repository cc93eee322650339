/*
 * Builds a set-visibility request for one ticket. The constructor reads location and context from
 * a JSON value, and appendTo writes tickets/<ticketId>/set_visibility with the location plus an
 * optional URL-encoded context. isReady reports success only once the reply parser's title is
 * "ok", and cancel installs a fresh parser so an earlier reply no longer counts.
 */
package app.sync;

import app.sync.ExpiringRecord;
import app.device.StringUtils;
import app.location.api.RuleFilter;

public class SetVisibilityRequest extends BaseRequest
{
	public SetVisibilityRequest(MapHost n, ExpiringRecord t, RuleFilter a)
	{
		ticket = t;

		JsonValue v = (JsonValue) a;

		location = v.getString("location");
		context = v.getString("context");
		
		reply = new ReplyParser2();
		request = reply;
	}

	@Override
	public void cancel()
	{
		reply = new ReplyParser2();
		request = reply;
	}

	@Override
	public boolean isReady()
	{
		if (!reply.title.equals("ok"))
			return false;

		return true;
	}

	@Override
	public boolean appendTo(StringBuilder b_2)
	{
		b_2.append("tickets/");
		b_2.append(((Ticket) ticket).ticketId);
		b_2.append("/set_visibility?location=");

		b_2.append(location);

		if (context != null)
		{
			b_2.append("&context=");
			b_2.append(StringUtils.urlEncode(context));
		}

		return true;
	}

	public ExpiringRecord		ticket;
	public String 			location;
	public String			context;
	public ReplyParser2		reply;

	@Override
	public int getStatus()
	{
		return 2;
	}
}
