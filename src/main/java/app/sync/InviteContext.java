/*
 * Combines the invite type with Handler2, adding no members.
 */
package app.sync;

import app.location.api.Handler2;

public interface InviteContext extends  app.core.Invite, Handler2
{
}
