package app.location.api;

/**
 * A rule.
 */
public interface Filter extends Component {

    /**
     * Returns if the given component passes through the filter.
     *
     * @param component
     */
    boolean accept(Component component);

}
