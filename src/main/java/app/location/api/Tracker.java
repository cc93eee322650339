package app.location.api;

/**
 * Tracks a position.
 *
 */
public interface Tracker extends Component {

    /**
     * Returns the latest retrieved position.
     */
    Position getPosition();

    /**
     * Adds a listener to the tracker.
     *
     * @param listener
     */
    void addListener(Listener listener);

    /**
     * Adds an item filter.
     *
     * @param filter
     */
    void addFilter(ItemFilter filter);

    /**
     * Starts this tracker.
     */
    void start();

    /**
     * Stops this tracker.
     */
    void stop();

}
