package app.sync;

import app.model.ConnectionTarget;

/**
 * Marker interface that adds no members to ConnectionTarget.
 */
public interface Observer extends ConnectionTarget
{
}
