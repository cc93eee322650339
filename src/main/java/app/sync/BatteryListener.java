package app.sync;

import app.api.ConnectionTarget;

/**
 * Adds no members to ConnectionTarget.
 */
public interface BatteryListener extends ConnectionTarget {
}
