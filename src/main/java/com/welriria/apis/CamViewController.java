/*
 * Shows one table section per camera known to CamsManager, each with a single image row and the
 * camera's name as its footer. Cells take their bitmap from CamsManager and fall back to a shared
 * placeholder when none has loaded yet. A local broadcast receiver, registered in onStart and
 * removed in onStop, reloads the whole table when the camera list changes, or one row when a
 * single image arrives. Tapping a row opens either a web page or a video fragment for that camera.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.welriria.app.TappedApp;

import app.data.CamsManager;
import app.data.Prefs;
import app.plist.Dictionary;
import app.detail.TableFragment;
import app.detail.VideoCamFragment;
import app.drawable.DrawableResources;

import java.util.Date;

public class CamViewController extends TableFragment {
	public static final String LOG_TAG = "CamView";

	// | constants
	public static final long REFRESH_INTERVAL = 15 * 60 * 1000;// 15 minutes

	// | members

	public Date lastRefresh = new Date(0);
	/**
	 * Decoded once in onCreate and shared by every cell whose camera has no image yet.
	 */
	public Bitmap placeholder;
	public IntentFilter filter;

	public static CamViewController newInstance(Dictionary config) {
		return new CamViewController();
	}

	// | TableController implementation

	@Override
	public int numberOfSections() {
		// One section per camera, and numberOfRowsInSection keeps each section to a single row, so
		// a cell's section number is its camera index.
		return CamsManager.getInstance().camList.size();
	}

	@Override
	public CellHolder holderForType(int type) {
		return new CamImageViewHolder();
	};

	// | custom methods

	public void updateViews() {
		// lastRefresh starts at the epoch, so the first call sees a very large elapsed time and
		// reloads. After that the table is reloaded only once the preference interval has passed,
		// and the stamp is taken after dataUpdated.
		if (System.currentTimeMillis() - lastRefresh.getTime() > Prefs.getRefreshInterval("pref_refreshCams")) {
			dataUpdated();
			lastRefresh = new Date();
		}
	}

	// | overrides

	@Override
	public int numberOfRowsInSection(int section) {
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The filter has to exist before onStart registers the receiver, and onCreate runs before
		// onStart in the fragment lifecycle.
		filter = new IntentFilter();
		filter.addAction(CamsManager.camsUpdatedAction);
		filter.addAction(CamsManager.camUpdatedAction);

		// Decoded here rather than per bind, so recycled cells reuse one bitmap.
		placeholder = BitmapFactory.decodeResource(host.getResources(), DrawableResources.empty_placeholder);
		headersEnabled(false);
		footersEnabled(true);

		Dictionary config = CamsManager.getInstance().cams;
		configureFromDictionary(config);
	}


	@Override
	public void onResume() {
		super.onResume();
		// updateViews runs only when refresh reports true, and its own interval check can still
		// skip the reload.
		if (CamsManager.getInstance().refresh(host, false)) {
			// TODO: spinner on
			updateViews();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		TappedApp.trackScreen("Cams", null, null);
		// Paired with the unregister in onStop, so broadcasts reload rows only while the fragment
		// is started.
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void tappedAt(IndexPath path) {
		Dictionary config = (Dictionary) CamsManager.getInstance().camList.get(path.section);
		String url = config.getString("controlURL");
		// A controlURL in the camera's dictionary takes precedence. Without one, the section index
		// is handed to the video fragment, which picks the stream.
		if (url != null) {// URL-based link
			WebViewController nextViewController = WebViewController.newInstance(url, config.getString("name"));
			host.showFragment(nextViewController);
		} else {// video stream
			host.showFragment(VideoCamFragment.newInstance(path.section, config.getString("name")));
		}
	}

	// | image cell

	public class CamImageViewHolder extends ImageCell {

		@Override
		public void bind(IndexPath indexPath) {
			Bitmap bitmap = CamsManager.getInstance().getCamImage(indexPath.section);
			cellImage.setImageBitmap(bitmap != null ? bitmap : placeholder);
			// A row without an image is marked disabled while it shows the placeholder.
			boolean hasCam = bitmap != null;
			itemView.setEnabled(hasCam);
		}
	}

	@Override
	public String titleForFooterInSection(int section) {
		return CamsManager.getInstance().getCamName(section);
	}

	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (CamsManager.camsUpdatedAction.equals(action)) {
				dataUpdated();

			} else if (CamsManager.camUpdatedAction.equals(action)) {
				// incoming image data - load it if on visible screen
				int msg = intent.getIntExtra("noteIndex", 0);
				// When any bit of the 0x300 mask is set the fetch failed, and the row is left as
				// it is.
				boolean isFailure = (msg & 0x300) != 0;
				if (!isFailure) { // cam index in low bits of message
					// The whole message is used as the section, so a message of 3 reloads row 0 of
					// camera 3.
					IndexPath indexPath = new IndexPath(msg, 0);
					// reload the cell that got the data
					reloadRow(indexPath);
				}
			}

		}
	};

}
