package app.ui.controls;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * The delegate of a MapView: draws over the map, and hears of moves and taps (in image points).
 */
public interface MapControlsListener {
	void onDelegateDraw(Canvas canvas);

	void mapMoved();

	void touched(PointF point);
}
