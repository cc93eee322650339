package com.welriria.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view that pans with one finger and zooms with a pinch. A zoom is the scale from image
 * pixels to view pixels, kept between minZoom and maxZoom. Positions are fractions (0..1) of the
 * image size. Double taps go to the listener set with setOnDoubleTapListener, and every pan or
 * zoom is reported to the MoveListener.
 */
public class TouchImageView extends ImageView {

	public interface MoveListener {
		void onMapMoved();
	}

	public Matrix matrix = new Matrix();
	public float[] values = new float[9];
	public float minZoom = 1.0f;
	public float maxZoom = 3.0f;
	public MoveListener moveListener;
	public View.OnTouchListener userTouchListener;
	public GestureDetector.OnDoubleTapListener doubleTapListener;
	public ScaleGestureDetector scaleDetector;
	public GestureDetector gestureDetector;
	public PointF lastTouch = new PointF();
	// A zoom asked for before the view has a size is applied once it has one.
	public float[] pendingZoom;

	public TouchImageView(Context context) {
		super(context);
		setup(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public void setup(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaleAround(getCurrentZoom() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// The touch listener below takes every touch, so a touch and hold is handed on from here.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
			}
			public boolean onDoubleTap(MotionEvent e) {
				return doubleTapListener != null && doubleTapListener.onDoubleTap(e);
			}
			public boolean onDoubleTapEvent(MotionEvent e) {
				return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
			}
		});
		super.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
						|| action == MotionEvent.ACTION_POINTER_DOWN) {
					lastTouch.set(focusX(event, action), focusY(event, action));
				} else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
					float x = focusX(event, action), y = focusY(event, action);
					matrix.postTranslate(x - lastTouch.x, y - lastTouch.y);
					lastTouch.set(x, y);
					applyMatrix();
				}
				// The caller's own listener still sees every touch.
				if (userTouchListener != null) {
					userTouchListener.onTouch(v, event);
				}
				return true;
			}
		});
	}

	/* mean position of the pointers that stay down */
	public float focusX(MotionEvent event, int action) {
		float sum = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) continue;
			sum += event.getX(i);
			count++;
		}
		return count > 0 ? sum / count : event.getX();
	}

	public float focusY(MotionEvent event, int action) {
		float sum = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) continue;
			sum += event.getY(i);
			count++;
		}
		return count > 0 ? sum / count : event.getY();
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		userTouchListener = listener;
	}

	public void setOnTouchImageViewListener(MoveListener listener) {
		moveListener = listener;
	}

	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		doubleTapListener = listener;
	}

	public float getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(float zoom) {
		minZoom = zoom;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(float zoom) {
		maxZoom = zoom;
	}

	public float getCurrentZoom() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/* zoom about the point shown at the centre of the view */
	public void setZoom(float scale) {
		PointF centre = getScrollPosition();
		setZoom(scale, centre.x, centre.y);
	}

	/* zoom to scale and centre the view on the image point (focusX, focusY), given as fractions */
	public void setZoom(float scale, float focusX, float focusY) {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			pendingZoom = new float[] { scale, focusX, focusY };
			return;
		}
		pendingZoom = null;
		scale = clampZoom(scale);
		matrix.setScale(scale, scale);
		matrix.postTranslate(getWidth() / 2f - focusX * drawable.getIntrinsicWidth() * scale,
				getHeight() / 2f - focusY * drawable.getIntrinsicHeight() * scale);
		applyMatrix();
	}

	/* the image point at the centre of the view, as fractions of the image size */
	public PointF getScrollPosition() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return new PointF(0.5f, 0.5f);
		}
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		return new PointF((getWidth() / 2f - values[Matrix.MTRANS_X]) / scale / drawable.getIntrinsicWidth(),
				(getHeight() / 2f - values[Matrix.MTRANS_Y]) / scale / drawable.getIntrinsicHeight());
	}

	/* the visible part of the image, as fractions of the image size */
	public RectF getZoomedRect() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return new RectF(0, 0, 1, 1);
		}
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float w = drawable.getIntrinsicWidth() * scale;
		float h = drawable.getIntrinsicHeight() * scale;
		float left = -values[Matrix.MTRANS_X] / w;
		float top = -values[Matrix.MTRANS_Y] / h;
		return new RectF(Math.max(0, left), Math.max(0, top),
				Math.min(1, left + getWidth() / w), Math.min(1, top + getHeight() / h));
	}

	public float clampZoom(float scale) {
		return Math.max(minZoom, Math.min(maxZoom, scale));
	}

	public void scaleAround(float scale, float x, float y) {
		float factor = clampZoom(scale) / getCurrentZoom();
		matrix.postScale(factor, factor, x, y);
		applyMatrix();
	}

	/* keeps the image over the view, or centred where it is smaller than the view */
	public void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			matrix.getValues(values);
			float scale = values[Matrix.MSCALE_X];
			float dx = fixTranslation(values[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * scale);
			float dy = fixTranslation(values[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * scale);
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
		if (moveListener != null) {
			moveListener.onMapMoved();
		}
	}

	public float fixTranslation(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2 - trans;
		}
		if (trans > 0) {
			return -trans;
		}
		if (trans < viewSize - contentSize) {
			return viewSize - contentSize - trans;
		}
		return 0;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (pendingZoom != null) {
			setZoom(pendingZoom[0], pendingZoom[1], pendingZoom[2]);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingZoom != null) {
			setZoom(pendingZoom[0], pendingZoom[1], pendingZoom[2]);
		} else if (getDrawable() != null) {
			applyMatrix();
		}
	}
}
