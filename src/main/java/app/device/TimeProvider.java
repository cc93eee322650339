package app.device;

import app.location.api.Component;

/**
 * Marker type with no members beyond what Component declares.
 */
public interface TimeProvider extends Component
{
}
