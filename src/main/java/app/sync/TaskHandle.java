/*
 * Marker Component type; it declares nothing of its own.
 */
package app.sync;

import app.location.api.Component;

public interface TaskHandle extends Component
{
}
