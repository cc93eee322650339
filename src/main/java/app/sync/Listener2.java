/*
 * Marker interface that extends Component and adds no members.
 */
package app.sync;

import app.location.api.Component;

public interface Listener2 extends Component
{
}
