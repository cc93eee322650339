package app.sync;

import app.core.ConnectionTarget;

/**
 * Marker type that adds nothing to ConnectionTarget.
 */
public interface EventSink extends ConnectionTarget
{
}
