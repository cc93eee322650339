package app.location.api;

/**
 * A marker.
 */
public interface Marker extends Component {
}
