package app.playservices.fused;

import android.location.Location;

/**
 * Receives the fixes of FusedClient.requestLocationUpdates.
 */
public interface FusedListener
{
	void onLocation(Location location);
}
