package app.sync;

import app.core.EventSource;

/**
 * Adds no members to EventSource and is used only as a type.
 */
public interface RouteListener2 extends EventSource {
}
