/*
 * Builds a type 10 message request to groups/<groupId>/create_invite. It sends the payload's note
 * as text, with event codes 2, 4 and 8. prepare runs only after every field is set.
 */
package app.sync;

public class CreateInviteJob extends MessageRequest
{
  public String groupId;

  public CreateInviteJob(MapHost context, CardContainer group, InviteContext payload)
  {
    this.callback = group;

    this.type = 10;
    this.pendingEvent = 2;
    this.successEvent = 4;
    this.failureEvent = 8;

    this.payload = payload;
    this.context = context;
    this.groupId = group.getGroupId();
    this.text = ((ShareTarget)payload).note;
    this.prepare();
  }

  @Override
  public void appendBase(StringBuilder buf)
  {
    buf.append("groups/").append(this.groupId).append("/create_invite");
  }
}
