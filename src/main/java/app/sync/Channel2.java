/*
 * Declares a component type with no members beyond those of Component.
 */
package app.sync;

import app.location.api.Component;

public interface Channel2 extends Component
{
}
