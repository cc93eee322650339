package app.sync;

import app.core.EventSource;

/**
 * Common interface for card handlers.
 */

public interface CardHandler extends EventSource {

}
