/*
 * Declares a component type that adds no members to Component.
 */
package app.sync;

import app.location.api.Component;

public interface ActionHandler extends Component
{
}
