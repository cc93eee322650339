package app.location.api;

/**
 * A listener.
 *
 * @see Tracker
 */
public interface Listener extends Component {
}
