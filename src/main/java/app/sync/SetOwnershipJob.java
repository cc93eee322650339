/*
 * Sets ownership of one ticket using a provider and a data payload, then merges the returned
 * ticket into the local one. The path asks for properties and invites, and also viewers when the
 * session shows them. getMessage builds the JSON body once and caches it.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;

public class SetOwnershipJob extends BaseRequest
{
  public MapHost context;
  public ExpiringRecord ticket;

  public String ticketId;
  public String provider;
  public RuleFilter data;

  public TicketFetch.FetchState response;
  public boolean includeViewers;

  public SetOwnershipJob(MapHost c, ExpiringRecord ticket, String provider, RuleFilter data)
  {
    this.context = c;
    this.ticket = ticket;
    this.ticketId = (ticket == null) ? null : ((Ticket)ticket).ticketId;
    // Whether viewers are included is fixed when the job is built, not when the request is sent.
    this.includeViewers = ((Session2)this.context).showViewers;
    this.provider = provider;
    this.data = data;

    this.response = new TicketFetch.FetchState();
    this.request = response;
  }


  @Override
  public boolean appendTo(StringBuilder buf)
  {
    buf.append("tickets/");
    buf.append(this.ticketId);
    buf.append("/set_ownership?properties=true&invites=true");

    if (this.includeViewers)
      buf.append("&viewers=true");

    return true;
  }

  public String cachedJson;

  @Override
  public String getMessage()
  {
    // Later calls return the cached string, so changes to provider or data after the first call
    // are not sent.
    if (!StringUtils.isEmpty(this.cachedJson))
      return this.cachedJson;

    JsonValue message = new JsonValue(2);
    if (message.members != null)
      message.putString("provider", this.provider);
    message.putValue("data", this.data);

    this.cachedJson = TimeFormat.serialize(message);
    return this.cachedJson;
  }

  @Override
  public boolean isReady()
  {
    if (this.response.title.equals("ok"))
    {
      // With no listener on the ticket, the merge is skipped, but the call still reports success.
      if (((Ticket)ticket).listener == null)
      {
        return true;
      }

      ExpiringRecord rsp = response.response.target;

      ((Ticket)ticket).mergeFrom(rsp, this.context, true, true);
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
    this.response = new TicketFetch.FetchState();
    this.request = response;
  }

}
