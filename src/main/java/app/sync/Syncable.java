package app.sync;

import app.core.EventSource;
import app.location.api.Observer;

/**
 * The trigger keeper (TriggersManager): an event source (event 15 as triggers load, fire and go)
 * that also hears its geofences entered and left.
 */
public interface Syncable extends EventSource, Observer
{
}
