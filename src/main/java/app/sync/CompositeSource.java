package app.sync;

import app.location.api.Listener;
import app.location.api.Observer;
import app.core.EventSource;

/**
 * Joins Listener, Observer and EventSource into one type.
 */
public interface CompositeSource extends Listener, Observer, EventSource
{
    // No additional methods.
}
