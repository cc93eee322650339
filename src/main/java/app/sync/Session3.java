/*
 * Combines Assignment, Handler2 and CardUpdateListener without adding members.
 */
package app.sync;

import app.core.Assignment;
import app.location.api.Handler2;

public interface Session3 extends Assignment, Handler2, CardUpdateListener
{
}
