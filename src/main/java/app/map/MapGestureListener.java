/*
 * Turns double taps into zoom steps toward the tapped image point, and single taps into a touched
 * callback on the map view's delegate. View coordinates are converted to image coordinates first
 * in both cases. The sign of the map view's zoomLevel records whether double taps are currently
 * zooming in or out.
 */
package app.map;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welriria.core.MapView;

public class MapGestureListener implements GestureDetector.OnDoubleTapListener {
		
			        public MapGestureListener(MapView mapView) {
			            this.mapView = mapView;
			        }
			
			        @Override
			        public boolean onDoubleTap(final MotionEvent e) 
			        {
			            PointF position = this.mapView.viewToImagePoint(e.getX(), e.getY());
			            
			          
			            float zoom = this.mapView.getCurrentZoom();
			           	double factor = 1.6;
			           	
			           	// A positive zoomLevel zooms in by 1.6 until the zoom reaches 1.0, then
			           	// flips to -1 and starts zooming out. Example: 0.8 becomes 1.28, and the
			           	// next tap from 1.28 flips the direction and returns 0.8.
			           	if (this.mapView.zoomLevel > 0) {
			           		
			           		if (zoom < 1.0f) {
			           			zoom *= factor;
			           		}
			           		else {
			           			this.mapView.zoomLevel = -1;
			           			zoom /= factor;
			           		}
			           	
			           	}
			       		else if (zoom > (this.mapView.getMinZoom() / this.mapView.getMaxZoom()))
			       		{
			       				zoom /= factor;
			       		}
			       		else {
			       			// Zooming out continues while zoom is above getMinZoom() /
			       			// getMaxZoom(). Once it is at or below that ratio, the direction flips
			       			// back and this tap zooms in.
			       			this.mapView.zoomLevel = 1;
			       			zoom *= factor; 
			       		}
			          
			            mapView.zoomToFraction(zoom, position.x, position.y);
			
			            return true;
			        }
			
			        @Override
			        public boolean onDoubleTapEvent(final MotionEvent e) {
			            // Returning true consumes the remaining events of the double-tap gesture.
			            return true;
			        }
			
			        @Override
			        public boolean onSingleTapConfirmed(final MotionEvent e) {
			            PointF position = this.mapView.viewToImagePoint(e.getX(), e.getY());
			            
			            this.mapView.delegate.touched(position);
			            
			            return true;
			        }
			
			
			        public final MapView mapView;
			    
}
