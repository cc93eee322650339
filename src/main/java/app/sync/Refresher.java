package app.sync;

import app.location.api.Component;

/**
 * Watches the geofence of a departure trigger (RefreshController).
 */
public interface Refresher extends Component
{
}
