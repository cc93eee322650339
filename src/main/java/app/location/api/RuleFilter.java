package app.location.api;

/**
 * A rule.
 */
public interface RuleFilter extends Filter {
}
