/*
 * Marks battery state publishers as event sources, adding no members of its own.
 */
package app.sync;

import app.core.EventSource;

public interface BatteryListener extends EventSource {
}
