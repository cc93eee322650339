package app.location.api;

/**
 * A filter added to a {@link Tracker}.
 *
 */
public interface ItemFilter extends Filter {
}
