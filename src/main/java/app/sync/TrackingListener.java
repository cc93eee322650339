package app.sync;

import app.location.api.Component;

/**
 * Marker type that extends Component and declares no members of its own.
 */
public interface TrackingListener extends Component {

}
