package app.sync;

import app.core.api.events.ConnectionTarget;

/**
 * Marker interface that adds nothing to ConnectionTarget.
 */
public interface Session extends ConnectionTarget
{
}
