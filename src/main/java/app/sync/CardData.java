/*
 * Holds the display data of one card: key, title, subtitle, description, ticket, images and ticket
 * id.
 */
package app.sync;

import app.core.Account2;
import app.device.SortableVector;

public class CardData implements Account2 {

  public String cardKey;
  public String title;
  public String subtitle;
  public String description;
  public ExpiringRecord ticket;
  public SortableVector<TextListener> images;
  public String ticketId;

  public CardData( int type ) {
  }

  public void setSubtitle( String subtitle ) {
    this.subtitle = subtitle;
  }
}
