package app.sync;

import app.location.api.Listener;
import app.location.api.Observer;
import app.model.ConnectionTarget;

/**
 * Joins Listener, Observer and ConnectionTarget into one type.
 */
public interface CompositeSource extends Listener, Observer, ConnectionTarget
{
    // No additional methods.
}
