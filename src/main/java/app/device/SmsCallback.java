package app.device;

import app.location.api.Marker;

/**
 * Adds no members; it only carries the Marker type.
 */
public interface SmsCallback extends Marker {
}
