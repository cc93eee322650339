package app.location.api;

/**
 * A value that is stored as JSON.
 */
public interface Handler2 extends Component {

    /**
     * Reads the value from the node.
     *
     * @param rule
     */
    void readFrom(RuleFilter rule);

    /**
     * Writes the value into the node.
     *
     * @param rule
     * @param priority
     */
    void writeTo(RuleFilter rule, int priority);

}
