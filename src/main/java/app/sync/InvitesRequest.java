package app.sync;

import app.core.Invite;
import app.device.DeviceInfo;
import app.device.StringUtils;

/**
 * Network request that creates an invite for a card.
 */

public class InvitesRequest extends BaseRequest2 {

  public CardManager source;
  public TicketHandler card2;
  public String cardId;
  public boolean serverMode;
  public Invite cardInfo;

  public InvitesRequest(Callback callback, CardManager source, TicketHandler card2, boolean serverMode)
  {
    super();

    this.callback = callback;
    this.source = source;
    this.card2 = card2;
    this.serverMode = serverMode;

    // card2 must be a CardItem. Both values are read once, here.
    this.cardId = source.tag;
    this.cardInfo = ((CardItem) card2).card;
  }


  /**
   * name and address are sent only when non-empty. locale, region and send are always written when
   * members exists.
   */
  public String getMessage()
  {
    JsonValue result = new JsonValue(2);

    StringUtils.checkKey("type");
    result.putString("type", ShareTarget.typeName(((ShareTarget) cardInfo).type));

    String name = ((ShareTarget) cardInfo).name;
    if (!StringUtils.isEmpty(name)) {
      if (null != result.members) {
        result.putString("name", name);
      }
    }

    String address = ((ShareTarget) cardInfo).address;
    if (!StringUtils.isEmpty(address)) {
      if (null != result.members) {
        result.putString("address", address);
      }
    }

    String locale = DeviceInfo.getDefaultLocale();
    if (null != result.members) {
      result.putString("locale", locale);
    }

    locale = DeviceInfo.getLocaleTag();
    if (null != result.members) {
      result.putString("region", locale);
    }

    // "send" is "server" when serverMode is set, else "client".
    String model = serverMode ? "server" : "client";
    if (null != result.members) {
      result.putString("send", model);
    }

    String description = TimeFormat.serialize(result);

    return description;
  }

  public int getStatus()
  {
    return 2;
  }

  /*
   * Relative path of the invites endpoint of the card
   */

  public boolean appendTo(StringBuilder builder)
  {
    // cardId is appended unescaped. For example, "c1" gives "cards/c1/invites?activity=true".
    builder.append("cards/");
    builder.append(cardId);
    builder.append("/invites?activity=true");
    return true;
  }

}
