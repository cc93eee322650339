package app.location.api;

/**
 * Holds rules.
 */
public interface Handler2 extends Component {

    /**
     * Adds a rule to the filter
     *
     * @param rule
     */
    void addRule(RuleFilter rule);

    /**
     * Adds a rule to the filter with given priority.
     *
     * @param rule
     * @param priority
     */
    void addRuleWithPriority(RuleFilter rule, int priority);

}
