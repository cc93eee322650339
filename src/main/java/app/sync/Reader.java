package app.sync;

import app.core.Source;

/**
 * Marker interface that adds nothing to Source.
 */
public interface Reader extends Source
{
}
