/*
 * Adapter that forwards TouchImageView move notifications to the map view's delegate as mapMoved
 * calls, reading the delegate at each call rather than at construction.
 */
package app.map;

import com.welriria.core.MapView;
import com.welriria.core.TouchImageView;

public class MapMoveListener implements TouchImageView.MoveListener {
		
			        public MapMoveListener(MapView mapView) {
			            this.mapView = mapView;
			        }
			
			        public void onMapMoved() {
			        	
			            this.mapView.delegate.mapMoved();
			              
			        }
			
			        public final MapView mapView;
			    
}
