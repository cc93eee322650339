/*
 * Shows the image for one hole. The zero-based holeNumber argument plus one forms a drawable name
 * such as hole1, which is resolved by name in the app package, decoded and shown over the
 * backgroundColor argument. The page title and the tracked screen name use the same number.
 */
package app.detail;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welriria.app.TappedApp;

public class HoleMapFragment extends ImageViewFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// holeNumber 0 gives n = 1, so the drawable hole1 and the title "Hole 1".
		int n = 1 + getArguments().getInt("holeNumber");

		// Find the drawable named holeN and show it.
		//
		BitmapFactory.Options options = new BitmapFactory.Options();
		int resId;
		resId = listener.getResources().getIdentifier(String.format("hole%d", n), "drawable", listener.getPackageName());
		imageView.setImageBitmap(BitmapFactory.decodeResource(listener.getResources(), resId, options));
		imageView.setBackgroundColor(getArguments().getInt("backgroundColor"));
		fitToScreen = true;
		
		getArguments().putString("pageTitle", String.format("Hole %d", n));
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		TappedApp.trackScreen("Golf: Hole Map", String.format(" Hole %d", 1 + getArguments().getInt("holeNumber")), null);
	}
}
