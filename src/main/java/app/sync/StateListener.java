/*
 * Declares no members of its own; it only extends Component.
 */
package app.sync;

import app.location.api.Component;

public interface StateListener extends Component
{
}
