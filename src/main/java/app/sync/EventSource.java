package app.sync;

/**
 * Adds nothing to app.core.EventSource and shares its simple name.
 */
public interface EventSource extends app.core.EventSource
{
}
