/*
 * Generic interface extending Component that declares no members of its own.
 */
package app.sync;

import app.location.api.Component;

public interface TypedMarker<T> extends Component
{
}
