package app.sync;

import app.core.EventSource;

public class GetPoisJob extends BaseRequest2
{
  public EventSource user;

  public GetPoisJob(EventSource u, Callback c)
  {
    this.user = u;
    this.callback = c;
  }

  @Override
  public boolean appendTo(StringBuilder buf)
  {
    // The user id in the path is the local user's id (owner).
    String userId = ((TicketSync)((Session2)this.user).getUserManager().localUser).owner;

    buf.append("users/");
    buf.append(userId);
    buf.append("/pois");

    return false;
  }

  @Override
  public int getStatus()
  {
    return 1;
  }
}
