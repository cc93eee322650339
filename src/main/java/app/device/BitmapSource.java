package app.device;

import app.location.api.Component;

/**
 * Marker type for an image that the image cache can hold.
 */
public interface BitmapSource extends Component
{
}
