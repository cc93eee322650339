package app.location.api;

/**
 * Coordinates.
 */
public interface Coordinates extends Component {

    /**
     * @return True if coordinates hold a fix
     */
    boolean hasFix();

    /**
     * @return Latitude
     */
    double latitude();

    /**
     * @return Longitude
     */
    double longitude();

}
