package app.sync;

import app.core.EventSource;

/**
 * Adds no members to EventSource and serves only as a distinct type.
 */
public interface CallbackListener extends EventSource {
}
