/*
 * Builds a type 4 message request for an invite, takes its text from the invite's note, and
 * appends the users/self/create_request path. prepare runs last, after every field is set.
 */
package app.sync;

public class CreateRequest extends MessageRequest
{

	public CreateRequest(MapHost app, ExpiringRecord listener, InviteContext invite)
	{
		this.callback = listener;
		this.type = 4;
		this.pendingEvent = 131072;
		this.successEvent = 262144;
		this.failureEvent = 524288;
		this.payload = null;
		this.payload = invite;
		this.context = app;
		this.text = ((ShareTarget)invite).note;
		this.prepare();
	}

	@Override
	public void appendBase(StringBuilder data) {
		data.append("users/self/create_request");
	}
}
