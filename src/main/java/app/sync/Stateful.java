/*
 * Subtype of app.core.EventSource that declares no members of its own.
 */
package app.sync;

import app.core.EventSource;

public interface Stateful extends EventSource
{
}
