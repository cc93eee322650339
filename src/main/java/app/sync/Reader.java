package app.sync;

import app.core.api.events.Source;

/**
 * Marker interface that adds nothing to Source.
 */
public interface Reader extends Source
{
}
