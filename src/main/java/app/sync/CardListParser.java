package app.sync;

import app.core.CardType;
import app.device.StringUtils;
import app.location.api.RuleFilter;

/**
 * Parser for card type definitions from the server. Creates or updates
 * the card types of the session and optionally caches the response.
 */

public class CardListParser extends ActivityUpdater {

  public CardListParser(MapHost host)
  {
    this.host = host;
  }

  /**
   * data must be a JsonValue array of objects keyed by "id". Each id updates the card type with
   * that name, or a new one is appended.
   */
  public final void parseCards(RuleFilter data, boolean cache)
  {
    Session2 session = (Session2) host;
    CardManager2 u = session.getCardManager();

    JsonValue top = (JsonValue) data;
    RuleFilter obj1;
    String typeName;

    int i, j, len, count;
    CardType type;
    CardType group;
    JsonValue      buffer;
    JsonValue      notifications;

    for (i = 0, len = top.size(); i < len; i++) {
      obj1 = top.getElement(i);

      StringUtils.checkKey("id");
      buffer = (JsonValue) obj1;
      typeName = buffer.getString("id");

      // Search for a known type first.
      type = null;
      count = (null == u.cardTypes) ? 0 : u.cardTypes.size();

      for (j = 0; j < count; j++) {

        CardType candidate = u.cardTypes.elementAt(j);
        if (StringUtils.equal(candidate.name, typeName)) {
          type = candidate;
          break;
        }
      }

      if (null == type) {

        CardType created = new CardType();
        type = created;

        created.setName(typeName);

        u.cardTypes.addElement(type);
      }

      StringUtils.checkKey("id");
      typeName = buffer.getString("id");
      group = type;
      group.setName(typeName);

      buffer.getString("name");
      buffer.getString("category");
      buffer.getString("description");

      obj1 = buffer.getElement("notifications");

      if (obj1 != null) {

        notifications = (JsonValue) obj1;
        // The ticket list is replaced only when notifications.items is present. Otherwise the
        // group keeps its earlier tickets.
        obj1 = notifications.getElement("items");

        if (null != obj1) {

          // Reset list of items and list of item types.
          group.tickets.removeAllElements();
          group.ticketsById.clear();

          buffer = (JsonValue) obj1;

          for (j = 0, count = buffer.size(); j < count; j++) {
            obj1 = buffer.getElement(j);

            StringUtils.checkKey("type");
            notifications = (JsonValue) obj1;
            typeName = notifications.getString("type");

            // Add item object, and its typeName to mapping table for fast lookup.
            if (!StringUtils.isEmpty(typeName)) {

              // Entries with an empty type are skipped. For duplicate types the first entry wins,
              // so tickets and ticketsById stay in step.
              if (!group.ticketsById.containsKey(typeName)) {

                group.tickets.addElement(notifications);
                group.ticketsById.put(typeName, notifications);
              }
            }
          }
        }
      }
    }

    // The raw response is cached under a key built from the session host and "card_types_v2". It
    // is saved only if the storage opened.
    if (cache) {

      StorageUnit storage = new StorageUnit();
      StringUtils.checkKey("card_types_v2");
      storage.openFor(u.host, null, "card_types_v2");

      if (null != storage.storage) {
        storage.save(data);
      }
    }

    // Post a deferred event to the feed.
    DeferredAction.post(this.host, u, 21,
                                            32, null);
  }

  /**
   * Activity listener for card type requests
   */

  public static class CardListCallback extends ActivityListener<CardListParser> {

    public CardListCallback(CardListParser parent)
    {
      owner = parent;
    }

    /**
     * Server responses are always cached.
     */
    public void onItem(BaseRequest2 request, RuleFilter item)
    {
      owner.parseCards(item, true);
    }

    public void onFailure(BaseRequest2 request, String identifier)
    {
      // n.a.
    }

  }

}
