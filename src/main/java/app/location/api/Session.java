package app.location.api;

/**
 * A location session.
 *
 * @see Collector
 */
public interface Session extends Filter, Coordinates, Handler2 {

}
