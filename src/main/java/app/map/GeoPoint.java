/*
 * Serializable latitude and longitude pair, either left empty or copied from an Android Location.
 */
package app.map;

import android.location.Location;

import java.io.Serializable;

public class GeoPoint implements Serializable {
	
	    public GeoPoint() {
	    	
	    }

	    public GeoPoint(Location l) {
	        this.longitude = l.getLongitude();
	        this.latitude = l.getLatitude();
	    }

	    public double longitude;

	    public double latitude;
	
}
