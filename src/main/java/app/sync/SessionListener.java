/*
 * Interface that adds no members to SessionEvents.
 */
package app.sync;

import app.core.SessionEvents;

public interface SessionListener extends SessionEvents
{
}
