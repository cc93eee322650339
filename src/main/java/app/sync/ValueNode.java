/*
 * Marker interface that adds no members to Component; it only names a kind.
 */
package app.sync;

import app.location.api.Component;

public interface ValueNode extends Component
{
}
