package app.sync;

import app.core.Restorable;

/**
 * Adds no members to Restorable.
 */
public interface Stateful extends Restorable
{
}
