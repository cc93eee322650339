/*
 * Shows a single-section list of entries loaded from a property list named by the "propertyList"
 * argument, or else "School" or "School_summer" chosen by the resort's summer flag. The
 * "usingImages" flag sets whether rows show a name with an optional icon or an image alone.
 * Tapping offers the entry to the host's config action handler first and otherwise opens a web
 * view with the entry's url, name and optional message.
 */
package com.welriria.apis;

import android.os.Bundle;

import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.detail.TableFragment;
import app.plist.Dictionary;
import app.plist.ObjectArray;
import app.plist.Value;

public class SchoolViewController extends TableFragment {
	public static final String LOG_TAG = "SchoolView";
	
	public ObjectArray webList;
	public boolean usingImages;

	public static SchoolViewController newInstance(Dictionary args) {
		SchoolViewController fragment = new SchoolViewController();
		
		// Only these two arguments are copied into the new fragment's args.
		fragment.args.putString("propertyList", args.getString("propertyList"));
		fragment.args.putBoolean("usingImages", args.getBoolean("usingImages"));
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// flag to use images
		usingImages = args.getBoolean("usingImages");
		// Image rows are drawn without separators.
		if (usingImages)
			showSeparator = false;
		
		// load the proper list of web sites
		String name = args.getString("propertyList");
		if (name != null)
			webList = (ObjectArray )AppUtils.loadPlist(null, name);
		else
			webList = (ObjectArray )AppUtils.loadPlist(null, (TappedApp.resort.summer ? "School_summer" : "School"));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// track this screen
		TappedApp.trackScreen(args.getString("pageTitle"), null, null);
	}

	public class SchoolTextRowHolder extends DetailCell {
		@Override
		public void bind(IndexPath indexPath) {
			Dictionary dict = dictionaryForSectionRow(indexPath);
			
			label.setText(dict.getString("name"));
			String imageName = dict.getString("image");
			if (imageName != null)
				cellImage.setImageResource(TappedApp.getDrawableId(imageName));
			else
				cellImage.setImageBitmap(null);
		}
	}
	
	public class SchoolImageRowHolder extends ImageCell {
		@Override
		public void bind(IndexPath indexPath) {
			Dictionary dict = dictionaryForSectionRow(indexPath);
			
			cellImage.setImageResource(TappedApp.getDrawableId(dict.getString("image")));
			itemView.setEnabled(true);
		}
	}
	
    // ---- INDEXPATH-BASED METHODS ----

	@Override
	public int numberOfSections() {
		return 1;
	}

	public Dictionary dictionaryForSectionRow(IndexPath indexPath) {
		// There is only one section, so only the row is used.
		return (Dictionary )webList.get(indexPath.row);
	}
	
	@Override
	public int numberOfRowsInSection(int section) {
		return webList.size();
	}

	@Override
	public CellHolder holderForType(int type) {
		// Every row uses the same holder type, chosen by the flag.
		if (usingImages)
			return new SchoolImageRowHolder();
		else
			return new SchoolTextRowHolder();
	}
	
	@Override
	public void tappedAt(IndexPath indexPath) {
		Dictionary dict = dictionaryForSectionRow(indexPath);
		
		// When the host does not handle the entry, it falls back to a web page; a "message" entry
		// is passed on only if present.
		if (host.handleConfigAction(dict) == false) {
			WebViewController vc = WebViewController.newInstance(dict.getString("url"), dict.getString("name"));
			Value v = (Value )dict.map.get("message");
			if (v != null)
				vc.args.putString("message", dict.getString("message"));
			host.showFragment(vc);
		}
	}

}
