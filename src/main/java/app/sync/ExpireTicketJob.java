/*
 * Asks the server to expire one ticket at tickets/<ticketId>/expire and applies the reply to that
 * ticket. ExpireResponse collects the result, end_time, time and error fields. isReady then moves
 * the ticket's event time and reports success only on "ok".
 */
package app.sync;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

public class ExpireTicketJob extends BaseRequest
{
  public MapHost context;
  public ExpiringRecord ticket;
  public ExpireResponse response;

  public ExpireTicketJob(MapHost c, app.core.Ticket tkt)
  {
    this.context = c;
    this.ticket = (ExpiringRecord)tkt;
    this.response = new ExpireResponse();
    this.request = response;
  }

  @Override
  public boolean appendTo(StringBuilder buf)
  {
    buf.append("tickets/");
    buf.append(((Ticket)ticket).ticketId);
    buf.append("/expire");
    return false;
  }

  @Override
  public boolean isReady()
  {
    if (response.title.equals("ok"))
    {
      // An end_time of 0 means the reply had none, so the ticket's time is left as it is.
      if (0 != response.endTime)
        ((Ticket)ticket).setEventTime(response.endTime, true);

      return true;
    }
    else if (response.detail.equals("incorrect_state"))
    {
      // set the ticket's time to just before the server time.
      ((Ticket)ticket).setEventTime(((Session2)this.context).getServerTime() - 1, true);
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
    this.response = new ExpireResponse();
    this.request = response;
  }

  public static class ExpireResponse extends ResponseHolder
  {
    /**
     * Keys are matched whatever the container level.
     */
    @Override
    public boolean onValue(int item, JsonScanner jp)
    {
      if (message.equals("result"))
      {
        this.title = jp.readStringCopy(true);
      }
      else if (message.equals("end_time"))
      {
        this.endTime = jp.getLong();
      }
      else if (message.equals("time"))
      {
        this.timestamp = jp.getLong();
      }
      else if (message.equals("error"))
      {
        this.detail = jp.readStringCopy(true);
      }
      else if (message.equals("error_detail"))
      {
        this.hint = jp.readStringCopy(true);
      }

      return true;
    }

    @Override
    public boolean endObject(int container)
    {
      // Only closing the outermost container pops the parser context.
      if (1 == container)
      {
        ((JsonParser)callback).popContext();
      }

      return true;
    }

    public long endTime = 0;
  }
}
