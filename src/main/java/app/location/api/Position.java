package app.location.api;

/**
 * A position, as reported by a {@link Tracker}.
 *
 * @see Tracker
 */
public interface Position extends Coordinates {
}
