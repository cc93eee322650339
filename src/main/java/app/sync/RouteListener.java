package app.sync;

import app.core.EventSource;

/**
 * Adds nothing to EventSource and serves as a distinct type.
 */
public interface RouteListener
extends EventSource {
}
