/*
 * Marker interface, generic in T, that adds no members to Component.
 */
package app.sync;

import app.location.api.Component;

public interface TypedPayload <T> extends Component
{
}
