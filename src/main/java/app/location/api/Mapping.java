package app.location.api;

/**
 * A mapping of items.
 */
public interface Mapping<K, V> extends Component {

}
