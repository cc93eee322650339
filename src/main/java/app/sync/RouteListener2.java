package app.sync;

import app.api.ConnectionTarget;

/**
 * Adds no members to ConnectionTarget and is used only as a type.
 */
public interface RouteListener2 extends ConnectionTarget {
}
