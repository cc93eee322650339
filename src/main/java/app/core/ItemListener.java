package app.core;

/**
 * A member of a card: its id, its user, its card and the name it shows.
 */
public interface ItemListener extends EventSource
{
    String getId();

    String getCardId();

    String getUserId();

    String getDisplayName();

    void setDisplayName(String displayName);
}
