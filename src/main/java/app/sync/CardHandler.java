package app.sync;

import app.core.ConnectionTarget;

/**
 * Common interface for card handlers.
 */

public interface CardHandler extends ConnectionTarget {

}
