package app.sync;

import app.location.api.RuleFilter;

/**
 * Request that sends the consent payload of the user to the server.
 */

public class ConsentRequest2 extends BaseRequest2 {

  public RuleFilter payload;

  public ConsentRequest2(Callback callback, RuleFilter payload)
  {
    super();

    this.callback = callback;
    this.payload = payload;
  }

  public int getStatus()
  {
    return 2;
  }

  /**
   * Path only, with no query string. It returns false, while InvitesRequest appends a query and
   * returns true.
   */
  public boolean appendTo(StringBuilder builder)
  {
    builder.append("users/self/consent");

    return false;
  }

  public String getMessage()
  {
    // The request body is the serialized payload as given.
    return TimeFormat.serialize(payload);
  }

}
