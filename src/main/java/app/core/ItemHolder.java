package app.core;

/**
 * A card or a group; the app.sync classes implement it through CardContainer.
 */
public interface ItemHolder extends EventSource
{
}
