/*
 * Shows a table of contacts with one section per contact dictionary, headed by its name, and one
 * row per listed key for which that contact has a non-empty value. newInstance packs the contact
 * list, the key list and a stripMap flag into args. onCreate unpacks them and builds rows, which
 * keyAt, numberOfRowsInSection, viewTypeAt, the cells' bind methods and tappedAt all read by
 * section and row. viewTypeAt picks an image, HTML or text cell from the row's key, and tappedAt
 * turns the key into a dialer, SMS, email chooser, web view or map screen. Remote images are
 * looked up in images by section, and their fetches are tracked in imageRequests so onDestroy can
 * cancel them.
 */
package app.detail;

import app.plist.Dictionary;
import app.plist.ObjectArray;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.welriria.apis.VillageScrollViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.drawable.DrawableResources;
import app.drawable.StringIds;

import java.util.ArrayList;

public class ContactDetailFragment extends TableFragment
{
	/**
	 * One list of row keys per contact, index-aligned with contactList; filled only in onCreate,
	 * and the capacity of 6 is only a sizing hint.
	 */
	public ArrayList<ArrayList> rows = new ArrayList<ArrayList>(6);
	/**
	 * Contact dictionaries, one per section, deserialized from args in onCreate.
	 */
	public ObjectArray contactList;
	/**
	 * Candidate keys in display order; a key becomes a row only if the contact holds a non-empty
	 * value for it.
	 */
	public ArrayList<String> keys;
	/**
	 * Bitmaps keyed by section index; bind shows a placeholder for any section with no entry.
	 */
	public SparseArray<Bitmap> images = new SparseArray<Bitmap>();
	/**
	 * Newest image fetch per section; a later bind cancels the stored call before replacing it.
	 */
	public SparseArray<okhttp3.Call> imageRequests = new SparseArray<okhttp3.Call>();
	//---------------------------------------------------------------------------------
	public class ContactImageCell extends ImageCell
	{
		@Override
		public void bind(IndexPath path)
		{
			// Only the section picks the contact here, because this cell shows that contact's
			// picture whatever the row key.
			Dictionary dict = (Dictionary)contactList.get(path.section);
			String imageUrl = dict.getString("imageUrl");
			// A remote imageUrl takes priority; without one, the "image" string is resolved to a
			// bundled drawable id.
			if (imageUrl != null) {
				ImageView iv = cellImage;
				Bitmap image = images.get(path.section);
				// With no cached bitmap for this contact, this starts a fetch and shows the
				// placeholder until the callback delivers the image. imageRequests keeps each
				// contact's latest request, so onDestroy can act on it.
				if (image == null) {
					okhttp3.Call imageRequest = imageRequests.get(path.section);
					if (imageRequest != null)
						imageRequest.cancel();
					// The callback is given this cell's section and row.
					imageRequests.put(path.section, TappedApp.sessionData.fetch(
                        imageUrl,
                        1,
                        new BitmapCallback(ContactDetailFragment.this, path.section, path.row)));
					Resources res = host.getResources();
					// The placeholder is decoded again on every bind that finds no cached bitmap.
					image = BitmapFactory.decodeResource(res, DrawableResources.empty_placeholder);
				}
				iv.setImageBitmap(image);
			}
			else {
				int drawableId = TappedApp.getDrawableId(dict.getString("image"));
				cellImage.setImageResource(drawableId);
			}
		}

	}
	//---------------------------------------------------------------------------------
	public class ContactTextCell extends SubtitleCell
	{
		@Override
		public void bind(IndexPath path)
		{
			String key;
			Dictionary dict = (Dictionary)contactList.get(path.section);
			// keyAt maps the row to one of the keys that survived filtering in onCreate.
			key = keyAt(path);
			if (key.equals("number")) {
				label.setText("Phone");
				detail.setText(dict.getString(key));
			}
			else if (key.equals("sms")) {
				label.setText("Text Message");
				detail.setText(dict.getString(key));
			}
			else if (key.equals("mailto")) {
				label.setText("Email");
				detail.setText(dict.getString(key));
			}
			else if (key.equals("url")) {
				label.setText("Web");
				detail.setText(dict.getString(key));
			}
			else if (key.equals("rect")) {
				label.setText("Map");
				detail.setText("See location on map");
			}
			else if (key.equals("z_reservations")) {
				label.setText("Reservations");
				detail.setText("Make a reservation");
			}
			else if (key.equals("cfile")) {
				// A missing title sets null, which a TextView shows as empty text, so both a
				// missing and an empty title fall through to the StringIds.cfile string below.
				label.setText(dict.getString("title"));
				if (label.getText().length() == 0)
					label.setText(getString(StringIds.cfile));
				detail.setText(null);
			}
			// Phone and SMS rows are disabled only when isNoTelephony is set; e.g. key "number"
			// with isNoTelephony true gives !true || !true = false, while key "url" gives true.
			boolean enabled = !TappedApp.isNoTelephony || !(key.equals("number") || key.equals("sms"));
			itemView.setEnabled(enabled);
		}

	}
	//---------------------------------------------------------------------------------
	public class ContactDetailCell extends WebTextCell
	{
		@Override
		public void bind(IndexPath path)
		{
			// The contact's z_detail value is rendered as HTML.
			Dictionary dict = (Dictionary)contactList.get(path.section);
			String htmlString = dict.getString("z_detail");
			loadHtml(htmlString);
		}

	}
	//---------------------------------------------------------------------------------
	public static ContactDetailFragment newInstance(ObjectArray theList, ArrayList<String> keys, Boolean stripMap)
	{
		ContactDetailFragment frag = new ContactDetailFragment();
		// Writes into the fragment's own args Bundle, the same field onCreate reads back.
		Bundle args = frag.args;
		args.putBoolean("stripMap", stripMap);
		args.putStringArrayList("keys", keys);
		// The list is serialized with AppUtils.toBytes so it fits in the Bundle; onCreate reverses
		// it with AppUtils.fromBytes.
		args.putByteArray("dictionaries", AppUtils.toBytes(theList));
		return frag;
	}
	//---------------------------------------------------------------------------------
	@Override
	public CellHolder holderForType(int type)
	{
		// Matches viewTypeAt: 0 is an image key, 1 is z_detail, any other value is a text row.
		if (type == 0)
			return new ContactImageCell();
		else if (type == 1)
			return new ContactDetailCell();
		else
			return new ContactTextCell();
	}
	//---------------------------------------------------------------------------------
	@Override
	public int numberOfRowsInSection(int section)
	{
		// Counts the filtered keys, so it can be smaller than keys.size(); e.g. keys [number, sms,
		// url] with an empty sms value gives 2.
		return rows.get(section).size();
	}
	//---------------------------------------------------------------------------------
	@Override
	public int numberOfSections()
	{
		// One section per contact, matching rows.size() since onCreate adds one row list per
		// contact.
		return contactList.size();
	}
	//---------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = this.args;
		boolean stripMap = args.getBoolean("stripMap");
		byte[] dictionaryBytes = args.getByteArray("dictionaries");
		// contactList and arr name the same deserialized array.
		ObjectArray arr = contactList = (ObjectArray)AppUtils.fromBytes(dictionaryBytes);
		keys = args.getStringArrayList("keys");
		for (Object dictObj : arr) {
			Dictionary dict = (Dictionary)dictObj;
			ArrayList<String> ourRows = new ArrayList<String>(4);
			for (String name : keys) {
				String value = dict.getString(name);
				// A key is skipped when its value is null or empty, and "rect" is also skipped
				// when stripMap is true; e.g. keys [name, rect] with both filled and stripMap true
				// leave only [name].
				if (value == null || value.length() <= 0)
					continue;
				if (stripMap && name.equals("rect"))
					continue;
				ourRows.add(name);
			}
			// Added even when empty, so rows.get(section) stays aligned with
			// contactList.get(section).
			rows.add(ourRows);
		}
		showFirstHeader = true;
	}
	@Override
	public void onDestroy() {
		// Cancels every stored call; the entries themselves stay in the array.
		for (int i = 0; i < imageRequests.size(); i++)
			imageRequests.valueAt(i).cancel();
		super.onDestroy();
	}
	//---------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();
		// The screen is tracked only when exactly one contact is shown, with that contact's name
		// in the label.
		if (contactList.size() == 1) {
			String header = titleForHeaderInSection(0);
			TappedApp.trackScreen("Contact Detail", String.format("Contact: %s", header), null);
		}
	}
	//---------------------------------------------------------------------------------
	public final String keyAt(IndexPath path)
	{
		// The row must lie within the section's filtered key list, or get throws
		// IndexOutOfBoundsException.
		return (String)rows.get(path.section).get(path.row);
	}
	//---------------------------------------------------------------------------------
	@Override
	public void tappedAt(IndexPath path)
	{
		String key = keyAt(path);
		Dictionary dict = (Dictionary)contactList.get(path.section);

		if (key.equals("number")) {
            Intent dialer = AppUtils.dialIntent(dict.map.get(key));
            startActivity(dialer);
			// Replaces the default activity transition with a fade.
			host.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if (key.equals("sms")) {
            Intent sms = AppUtils.smsIntent(dict.map.get(key));
			startActivity(sms);
			host.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if (key.equals("url") || key.equals("z_reservations")) {
			// Both keys open the key's value as a URL in a web view titled with the contact's
			// name.
			WebViewController controller = WebViewController.newInstance(
					dict.getString(key),
					dict.getString("name"));
			host.showFragment(controller);
		}
		else if (key.equals("mailto")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a bare "mailto:" URI offers only email handlers, and the address
			// goes in EXTRA_EMAIL as a one-element array.
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {dict.getString("mailto")});
			String name = dict.getString("name");
			intent = Intent.createChooser(intent, "To: " + name);
			startActivity(intent);
		}
		else if (key.equals("rect")) {
			Fragment frag = VillageScrollViewController.newInstance(null);
			// Relies on newInstance having given the map fragment an arguments Bundle, into which
			// the whole contact dictionary is serialized.
			Bundle bundle = frag.getArguments();
			bundle.putByteArray("contactDictionary", AppUtils.toBytes(dict));
			String name = dict.getString("name");
			// orEmpty turns a missing name into an empty title.
			host.showFragmentWithTitle(frag, AppUtils.orEmpty(name));
		}
		else if (key.equals("cfile")) {
			String file = dict.getString(key);
			String title = dict.getString("title");
			if (title == null)
				title = getString(StringIds.cfile);
			// plain paths get a file:// scheme
			if(!file.contains("://"))
				file = "file://" + file;
			WebViewController controller = WebViewController.newInstance(file, title);
			host.showFragment(controller);
		}
	}
	//---------------------------------------------------------------------------------
	@Override
	public String titleForHeaderInSection(int section)
	{
		// Reads the backing items list directly and falls back to an empty header when there is no
		// name.
		Dictionary dict = (Dictionary)contactList.items.get(section);
		return AppUtils.orEmpty(dict.getString("name"));
	}
	//---------------------------------------------------------------------------------
	@Override
	public int viewTypeAt(IndexPath path)
	{
		String key = keyAt(path);
		// Type 0 goes to ContactImageCell, 1 to ContactDetailCell, 2 to ContactTextCell.
		if (key.equals("imageUrl") || key.equals("image"))
			return 0;
		if (key.equals("z_detail"))
			return 1;
		return 2;
	}

}
