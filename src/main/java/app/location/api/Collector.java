package app.location.api;

/**
 * Collects sessions.
 *
 */
public interface Collector extends Component {

    /**
     * Called with a new collection of items.
     *
     * @param items The new items
     */
    void onResult(ItemCollection<Session> items);

    /**
     * Sets a new position.
     *
     * @param position The changed position
     */
    void setPosition(Position position);

    /**
     * Adds an observer.
     *
     * @param observer The observer to be added
     */
    void addObserver(Observer observer);

    /**
     * Adds an item.
     *
     * @param item The item to be added
     */
    void addSession(Session item);

    /**
     * Removes an item from the collection.
     *
     * @param item The item to be removed
     */
    void removeSession(Session item);

    /**
     * @return The underlying collection
     */
    ItemCollection<Session> getItems();

}
