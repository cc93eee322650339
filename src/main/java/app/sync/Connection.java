/*
 * Combines CardUpdateListener and Component into one type, adding no members of its own.
 */
package app.sync;

import app.location.api.Component;

public interface Connection extends CardUpdateListener, Component
{
}
