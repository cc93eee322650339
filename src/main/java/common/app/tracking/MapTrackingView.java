package common.app.tracking;

import android.graphics.PointF;
import android.location.Location;

/**
 * A map screen that LocationTracker feeds with GPS points (in map image points), compass
 * headings and changes of its tracking mode.
 */
public interface MapTrackingView {
	void newPoint(PointF point, int map, Location location);

	void newHeading(float heading);

	void runModeChanged(int state, int error);

	int mapIndex();
}
