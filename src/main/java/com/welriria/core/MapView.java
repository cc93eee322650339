/*
 * Adds map behaviour to a zoomable image view. Both constructors attach listeners for panning and
 * double taps, and drawing is handed to a delegate after the image. Helpers convert between image
 * and view coordinates and zoom to a fraction or to a rectangle. The conversions read only the
 * scale and translation from the image matrix into a reused array.
 */
package com.welriria.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.welriria.app.TappedApp;

import app.ui.controls.MapControlsListener;
import app.map.MapGestureListener;
import app.map.MapMoveListener;

public class MapView extends TouchImageView {

	public MapControlsListener delegate;
	public int zoomLevel = 1;
	public float[] matrixValues = new float[9];
	
	public MapView(Context context) {
		super(context);
		setOnTouchImageViewListener(new MapMoveListener(this));
		setOnDoubleTapListener(new MapGestureListener(this));
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchImageViewListener(new MapMoveListener(this));
		setOnDoubleTapListener(new MapGestureListener(this));	
	}

	/**
	 * Skew terms are ignored, so the matrix is treated as axis-aligned. Image point (10, 20) with
	 * scale 2 and offset (5, 0) maps to view point (25, 40).
	 */
	public PointF imageToViewPoint(float x, float y) {
			
		getImageMatrix().getValues(matrixValues);
		float scaleX = matrixValues[0];
		float scaleY = matrixValues[4];
		float offX = matrixValues[2];
		float offY = matrixValues[5];
		return new PointF(x * scaleX + offX, y * scaleY + offY);
	}

	public PointF viewToImagePoint(float x, float y) {
		
		getImageMatrix().getValues(matrixValues);
		float scaleX = matrixValues[0];
		float scaleY = matrixValues[4];
		float offX = matrixValues[2];
		float offY = matrixValues[5];
		return new PointF((x - offX) / scaleX, (y - offY) / scaleY);
	}

	/**
	 * The fraction is multiplied by display density before being passed as the zoom scale.
	 */
	public void zoomToFraction(float zoomFraction, float xFocus, float yFocus) {
		
		float scale = zoomFraction * TappedApp.displayDensity;
		
		// Convert to normalised focus
		
		xFocus /= getDrawable().getIntrinsicWidth();
		yFocus /= getDrawable().getIntrinsicHeight();
		
		setZoom(scale, xFocus, yFocus);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// delegate must be set before the first draw; it draws over the map image.
		delegate.onDelegateDraw(canvas);
	}
	
	public void zoomToRect(RectF rect) {
		
		float width = getDrawable().getIntrinsicWidth();
		float height = getDrawable().getIntrinsicHeight();
		// Scaled by the drawable size so the current view rectangle is in the same units as rect.
		RectF currentRect = getZoomedRect();
		currentRect.left *= width;
		currentRect.right *= width;
		currentRect.top *= height;
		currentRect.bottom *= height;

		// Zooms only when the target is not already fully shown. It picks the scale at which the
		// rectangle fits both width and height, floors it at the minimum zoom, and centres on the
		// rectangle.
		if (!currentRect.contains(rect)) {
			float newWidth = rect.right - rect.left;
			float newHeight = rect.bottom - rect.top;
			float scale = Math.min(getWidth() / newWidth, getHeight() / newHeight);
			if (scale < this.getMinZoom())
				scale = this.getMinZoom();
			float xFocus = rect.left + newWidth / 2;
			float yFocus = rect.top + newHeight / 2;
			setZoom(scale, xFocus / width, yFocus / height);			
		}
	}
		
}
