package app.location.api;

/**
 * A sequence of items.
 */
public interface Sequence<T> extends Component, Iterable<T> {
}
