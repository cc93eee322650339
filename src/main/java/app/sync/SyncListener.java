/*
 * Extends Event without adding members, serving only as a distinct type.
 */
package app.sync;

import app.core.Event;

public interface SyncListener extends Event {
}
