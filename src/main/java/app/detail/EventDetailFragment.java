/*
 * Shows one event in a single-section table made of an optional image row, an HTML description row
 * and an optional "More Information…" row. numberOfRowsInSection hands out the row indices in that
 * order, and viewTypeAt returns the row, so holderForType compares the type against those indices.
 * The image is fetched through EventImageCallback, which stores it in image and reloads its row.
 * Tapping the link row opens eventLink, or failing that the eventDetail string, in a web view.
 */
package app.detail;

import app.plist.Value;
import app.plist.Dictionary;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.drawable.DrawableResources;

public class EventDetailFragment extends TableFragment
{
	/**
	 * Row indices, reset to -1 in onCreate and assigned by numberOfRowsInSection; they also serve
	 * as view types.
	 */
	public int imageRow;
	public int descriptionRow;
	public int linksRow;
	public Dictionary event;
	/**
	 * The fetched bitmap; while it is null, bind shows a placeholder and starts a fetch.
	 */
	public Bitmap image;
	/**
	 * Newest image fetch; bind cancels it before starting another, and onDestroy cancels it.
	 */
	public okhttp3.Call imageRequest;
	//---------------------------------------------------------------------------------
	public class EventMoreInfoCell extends SimpleCell
	{
		@Override
		public void bind(IndexPath path)
		{
			label.setText("More Information\u2026");
		}
	}
	public class EventDescriptionCell extends WebTextCell
	{
		@Override
		public void bind(IndexPath path)
		{
			String htmlString;
			htmlString = event.getString("eventDescription");
			loadHtml(htmlString);
		}

	}
	public class EventImageCell extends ImageCell
	{
		@Override
		public void bind(IndexPath path)
		{
			ImageView iv = cellImage;
			String url = event.getString("eventImage");
			Bitmap image = EventDetailFragment.this.image;
			if (image == null) {
				if (imageRequest != null)
					imageRequest.cancel();
				// A new fetch starts on every bind while image is still null.
				imageRequest = TappedApp.sessionData.fetch(url, 1,new EventImageCallback(EventDetailFragment.this));
				Resources res = host.getResources();
				image = BitmapFactory.decodeResource(res, DrawableResources.empty_placeholder);
			}
			iv.setImageBitmap(image);
			// The image row is disabled, and tappedAt also ignores any row but linksRow.
			itemView.setEnabled(false);
		}
	}
	@Override
	public CellHolder holderForType(int type)
	{
		// Absent rows keep index -1, which no real type matches; unmatched types return null.
		if (type == imageRow)
			return new EventImageCell();
		if (type == descriptionRow)
			return new EventDescriptionCell();
		if (type == linksRow)
			return new EventMoreInfoCell();
		return null;
	}
	@Override
	public int numberOfRowsInSection(int section)
	{
		// Example: eventImage present, eventLink absent, eventDetail present gives imageRow 0,
		// descriptionRow 1, linksRow 2 and a count of 3; with no image, the description moves to
		// row 0.
		Value ev = event.map.get("eventImage");
		int cnt = 0;
		if (ev != null) {
			imageRow = cnt++;
		}
		descriptionRow = cnt++;
		ev = event.map.get("eventLink");
		// The link row needs either eventLink or eventDetail; the assignment inside the condition
		// only serves that null test.
		if (ev != null || (ev = event.map.get("eventDetail")) != null) {
			linksRow = cnt++;
		}
		return cnt;
	}
	@Override
	public int numberOfSections()
	{
		return 1;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		host = (BaseActivity) getActivity();
		// The event dictionary arrives as serialized bytes under "dictionary".
		event = (Dictionary)AppUtils.fromBytes(args.getByteArray("dictionary"));
		showFirstHeader = true;
		imageRow = descriptionRow = linksRow = -1;
	}
	@Override
	public void onDestroy() {
		if (imageRequest != null)
			imageRequest.cancel();
		super.onDestroy();
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Tracked on every start, labelled with the event title.
		TappedApp.trackScreen("Event", String.format("Event:%s", event.getString("eventTitle")), null);
	}
	@Override
	public void tappedAt(IndexPath path)
	{
		if (path.row != linksRow)
			return;
		WebViewController controller;
		String link = event.getString("eventLink");
		String title = event.getString("eventTitle");
		// eventLink is preferred; otherwise eventDetail is passed as page content rather than a
		// URL.
		if (link != null) {
			controller = WebViewController.newInstance(link, title);
		}
		else {
			controller = WebViewController.newInstanceWithString(event.getString("eventDetail"), title);
		}
		host.showFragment(controller);
	}
	@Override
	public String titleForHeaderInSection(int section)
	{
		return event.getString("eventTitle");
	}
	@Override
	public int viewTypeAt(IndexPath path)
	{
		return path.row;
	}

}
