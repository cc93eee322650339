package app.playservices.fused;

import android.app.PendingIntent;
import android.location.Location;

import java.util.List;

/**
 * Location and geofencing client over Play services; the back end is chosen by
 * PlayServicesLoader.createClient.
 */
public abstract class FusedClient
{
	/**
	 * Receives the status code of an add-geofences request.
	 */
	public interface GeofenceConnectionListener
	{
		void onFailure(int statusCode);
	}

	/**
	 * Receives the status of a remove-geofences request.
	 */
	public interface GeofenceResultListener
	{
		void onFailure(int statusCode);

		void onPendingResult(int statusCode, PendingIntent geofenceRequestIntent);
	}

	/**
	 * A geofence transition read from the broadcast intent.
	 */
	public interface GeofencingEvent
	{
		boolean hasError();

		List<Geofence> getTriggeringGeofences();

		int getGeofenceTransition();
	}

	public abstract void connect();

	public abstract void disconnect();

	public abstract Location getLastLocation();

	public abstract void requestLocationUpdates(FusedRequest request, FusedListener listener);

	public abstract void addGeofences(List<Geofence> geofences, PendingIntent callback, GeofenceConnectionListener listener);

	public abstract void removeGeofences(List<String> geofenceIds, GeofenceResultListener listener);
}
