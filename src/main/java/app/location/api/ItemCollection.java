package app.location.api;

/**
 * A collection of items.
 *
 * @see Collector
 */
public interface ItemCollection<T> extends Component, Iterable<T> {
}
