/*
 * Reports an invite's delivery result: the invite's code and status are captured at construction,
 * and the path is "invites/<code>/update?status=" followed by "sent" for status 4 or "failed"
 * otherwise. It counts as ready once the reply title is "ok"; cancel swaps in a fresh parser.
 */
package app.sync;

import app.core.Invite;

public class InviteUpdateRequest extends BaseRequest 
{
	public Invite invite;
	public ReplyParser2 response;
	public String inviteId;
	public int status;
	
	public InviteUpdateRequest(Invite invite)
	{
		this.invite=invite;
		inviteId=((ShareTarget)invite).code;
		status=((ShareTarget)invite).status;
		response=new ReplyParser2();
		this.request=response;
	}
	
	@Override
	public boolean isReady()
	{
		if (response.title.equals("ok")) return true;
		return false;
	}
	
	@Override
	public boolean appendTo(StringBuilder buffer) 
	{
		buffer.append("invites/");
		buffer.append(inviteId);
		buffer.append("/update?status=");
		if (4 == status) buffer.append("sent");
		else buffer.append("failed");
		return true;
		
	}
	
	@Override
	public void cancel()
	{
		response=new ReplyParser2();
		this.request=response;
	}
	@Override
	public int getStatus(){ return 2; }
}
