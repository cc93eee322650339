/*
 * Sends the user's nickname, cut to the configured maximum length, to users/self/update, with an
 * optional old name and reason. On an "ok" reply it stores the sent name as synced and asks the
 * user manager to sync.
 */
package app.sync;

import app.device.StringUtils;

public class UpdateUserNameJob extends BaseRequest
{
  public MapHost context;
  public Session3 user;
  public ReplyParser2 response;

  public String newName;
  public String oldName;
  public String reason;
  public boolean changed;

  // optional parameter
  public UpdateUserNameJob(MapHost c, Session3 user, String o, String reason)
  {
    this.context = c;
    this.user = user;
    this.reason = reason;

    int mxNm = ((Session2)this.context).config.getMaxNameLength();

    newName = StringUtils.substring(((TicketSync)this.user).nickname, 0, mxNm);
    // changed is true only when truncation shortened the name. For example, a limit of 5 turns
    // "Alexandra" into "Alexa", so changed is true.
    changed = !(StringUtils.equal(newName, ((TicketSync)this.user).nickname));

    if (!StringUtils.isEmpty(o))
      this.oldName = StringUtils.substring(o, 0, mxNm);

    this.response = new ReplyParser2();
    this.request = response;
  }

  @Override
  public boolean appendTo(StringBuilder buf)
  {
    buf.append("users/self/update?name=");

    // An empty name still sends the name= parameter, with no value.
    if (!StringUtils.isEmpty(newName))
      buf.append(StringUtils.urlEncode(newName));

    if (!StringUtils.isEmpty(oldName))
    {
      buf.append("&old_name=");
      buf.append(StringUtils.urlEncode(oldName));
    }

    if (!StringUtils.isEmpty(reason))
    {
      buf.append("&reason=");
      buf.append(StringUtils.urlEncode(reason));
    }

    return true;
  }

  @Override
  public boolean isReady()
  {
    if (response.title.equals("ok"))
    {
      // The name is applied when it was truncated or when the nickname still matches what was
      // sent. This way an edit made while the request ran is not overwritten.
      if (changed || StringUtils.equal(newName, ((TicketSync)user).nickname))
      {
        ((TicketSync)user).nickname = newName;
        ((TicketSync)user).nicknameSynced = true;
        ((Session2)context).getUserManager().syncIfAttached();
      }
      return true;
    }
    return false;
  }


  @Override
  public int getStatus()
  {
    return 2;
  }

  @Override
  public void cancel()
  {
    this.response = new ReplyParser2();
    this.request = response;
  }

}
