/*
 * Shows an image in a zoomable TouchImageView, with the fragment's arguments carrying rotatable
 * set to true. onCreate takes the activity, and onCreateView then hands it to the GestureDetector,
 * so onCreate must run first. onCreateView routes every touch on the image to that detector and
 * adds a layout listener that fits the zoom once the view and its drawable have sizes. Single taps
 * and resuming both cancel the activity's bar hiding.
 */
package app.detail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.drawable.Ids;
import app.drawable.Layouts;
import app.ui.controls.BarsHost;

import com.welriria.app.TappedApp;
import com.welriria.core.TouchImageView;

/**
 * Displays image, rotatable.
 */
public class ImageViewFragment extends Fragment implements BarsHost {

	public BaseActivity listener;
	public GestureDetector gestureDetector;
	public Bundle args;
	public TouchImageView imageView;
	public boolean initialZoomDone, fitToScreen;

	public ImageViewFragment() {
		// The bundle is set and then read back, so args and the fragment's arguments are one
		// object.
		setArguments(new Bundle());
		args = getArguments();
		args.putBoolean("rotatable", true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = (BaseActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.fragview_image, container, false);

		// listener was set in onCreate, which runs before onCreateView.
		gestureDetector = new GestureDetector(listener, new GestureListener());
		imageView = view.findViewById(Ids.imageView);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ZoomFitListener());
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent evt) {
				gestureDetector.onTouchEvent(evt);
				return true;
			}});

		// Maximum zoom equals the display density.
		imageView.setMaxZoom(TappedApp.displayDensity);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		listener.cancelBarHide();
	}

	public void handleDoubleTap() {
	}
	
	@Override
	public void showBars(boolean show) {
	}
	
	public class ZoomFitListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			Drawable img = imageView.getDrawable();
			if (img != null) {
				int imgHeight = img.getIntrinsicWidth();
				int imgWidth = img.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so the fit is skipped until real
				// sizes exist.
				if (imgHeight > 0 && imgWidth > 0) {
					float w = imageView.getWidth();
					float h = imageView.getHeight();

					// The fit scale is the smaller of view width over intrinsic width and view
					// height over intrinsic height; a 1000x500 drawable in a 500x800 view gives
					// min(0.5, 1.6) = 0.5.
					float scaleY = h / (float)imgWidth;
					float scale =  Math.min(w / (float)imgHeight, scaleY);
					imageView.setMinZoom(scale);
					// Raising the minimum can leave the current zoom below it, so the zoom is
					// pulled up to match.
					if (imageView.getCurrentZoom() < scale) {
						imageView.setZoom(scale);
					}
					// Runs once per fragment instance, since later layouts find initialZoomDone
					// set.
					if (!initialZoomDone) {
						if (fitToScreen) {
							imageView.setZoom(scale);
						} else if (imgWidth < h) {
							imageView.setZoom(TappedApp.displayDensity);
						} else {
							// For example, density 2 and intrinsic height 1600 in an 800 px view
							// give 2 * 0.5 = 1.
							imageView.setZoom(TappedApp.displayDensity * scaleY);		
						} 
						initialZoomDone = true;
					}
				}
			}
		}
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			handleDoubleTap();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {  // wait for second click
			listener.cancelBarHide();
			return true;
		}
	}
	
}
