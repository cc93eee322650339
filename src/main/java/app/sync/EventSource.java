package app.sync;

import app.core.Observable;

/**
 * Adds nothing to Observable and shares its simple name with app.core.EventSource.
 */
public interface EventSource extends Observable
{
}
