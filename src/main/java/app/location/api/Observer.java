package app.location.api;

/**
 * An observer.
 *
 * @see Collector
 */
public interface Observer extends Component {

    /**
     * Called when a session enters the collection.
     *
     * @param addedSession The added session
     */
    void onEnter(Session addedSession);

    /**
     * Called when a session exits the collection.
     *
     * @param removedSession The removed session
     */
    void onExit(Session removedSession);

}
