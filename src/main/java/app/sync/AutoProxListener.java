/*
 * Marker interface that adds no members of its own to Component.
 */
package app.sync;

import app.location.api.Component;

public interface AutoProxListener extends Component {
}
