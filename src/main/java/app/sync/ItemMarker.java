package app.sync;

import app.model.ConnectionTarget;

/**
 * Marks a connection target type and adds no methods.
 */
public interface ItemMarker extends ConnectionTarget
{
    // No required methods.
}
