/*
 * Plain data holder for a labelled map location with a timestamp.
 */
package app.map;

public class MapMarker {
		
			    public MapMarker() {
			    	
			    }
			
			    public GeoPoint location;
			
			    public String label;
			    
			    public long timestamp;
		
}
