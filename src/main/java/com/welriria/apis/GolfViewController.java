package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.welriria.app.TappedApp;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.detail.CourseMapFragment;
import app.detail.ContactDetailFragment;
import app.detail.HoleFragment;
import app.detail.TableFragment;
import app.drawable.DrawableResources;

import app.plist.DateValue;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;

/**
 * The master course scorecard and map controller. The first section holds the info rows, the course map row
 * and the score totals row; the second section lists the holes.
 *
 */
public class GolfViewController extends TableFragment {

	public static final String kGolfList = "Golf.plist";
	public static final String kGolfHoles = "holes";
	public static final String kGolfHoleScore = "strokeCount";
	public static final String kGolfHoleDescription = "description";
	public static final String kGolfHoleMap = "map";
	public static final String kGolfMarkers = "markers";
	public static final String kGolfStartDate = "golfStartDate";

	/**
	 * Request code set on each pushed hole fragment. onActivityResult ignores every other code.
	 */
	public static final int SCORERETURN = 2;

	public static final int INFO = 0;				/** The view type of the info rows */
	public static final int COURSEMAP = 1;		/** The view type of the course map row */
	public static final int OVERALLSCORE = 2;	/** The view type of the overall score row */
	public static final int HOLESCORE = 3;		/** The view type of the hole rows */

	public static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE MMMM d, y");		/** What the scorecard shows in displaying its headers. */

	public BaseActivity activity;							/** Our current activity, for reference */
	public Dictionary golfDictionary;					/** Our dictionary representing our source (e.g. a .plist file) */
	/**
	 * Both indexes are set by numberOfRowsInSection. They stay -1 until then, so no row matches
	 * either.
	 */
	public int courseIndex = -1;								/** The row index of the "show course map" row, following the info rows */
	public int scoreIndex = -1;								/** The row index of the "reset all scores" row. */
	public int outTotal;											/** The score total for the first nine holes */
	public int inTotal;											/** The score total for the back nine holes */
	public int total;												/** The overall score total for all holes */
	public IndexPath pushedSR;									/** The index path of the row we're evaluating a score for, set when we push its hole fragment */

	/** Create a new GolfViewController. Do our usual setting of the arguments Bundle after creating the Fragment. */
	public static GolfViewController newInstance (final Dictionary props) {
		GolfViewController viewController = new GolfViewController();
		viewController.args.putBoolean("rotatable", true);
		return viewController;
	}

	/** Returns the number of sections: the info section and the holes section. */
	@Override
	public int numberOfSections () {
		return 2;
	}

	/** Returns true if our calculated score has changed, false if it hasn't */
	public boolean calculateScores () {
		int oldTotal = total;
		total = outTotal = inTotal = 0;
		int holeCount = 0;
		
		// Review the calculated totals for each hole, and add it to our total
		Object obj;
		ObjectArray holes = (ObjectArray)golfDictionary.map.get(kGolfHoles);
		// The first nine holes count as Out and the rest as In. For example, 18 holes of 4 strokes
		// give Out 36, In 36, Total 72. A hole without strokeCount counts as 0.
		for (Dictionary hole : holes) {
			int score = 0;
			obj = hole.map.get(kGolfHoleScore);
			if (obj != null) {
				score = (int) ((NumberValue)obj).value;
			}
			if (holeCount < 9)
				outTotal += score;
			else
				inTotal += score;
			total += score;
			holeCount++;
		}
		// Only the overall total is compared, so a change that keeps the same sum returns false.
		return oldTotal != total;
	}

	/** @see TableFragment#holderForType(int) */
	@Override
	public CellHolder holderForType (int viewType) {
		if (viewType == COURSEMAP)
			return new CourseMapRowHolder();
		else if (viewType == OVERALLSCORE)
			return new TotalsRowHolder();
		else if (viewType == INFO)
			return new InfoRowHolder();
		else
			return new HoleRowHolder();
	}

	/** @see TableFragment#numberOfRowsInSection(int) */
	@Override
	public int numberOfRowsInSection (int section) {
		// Section 0 layout: info rows 0..n-1, the course map at n, the totals at n+1. With 3 info
		// rows, courseIndex is 3, scoreIndex is 4 and the section has 5 rows.
		if (section == 0) {
			int count = 0;
			ObjectArray infoArray = (ObjectArray) golfDictionary.map.get("info");
			count = infoArray.size();
			courseIndex = count;
			count++;
			scoreIndex = count;
			return count + 1;
		}
		// Same key as kGolfHoles.
		ObjectArray holeArray = (ObjectArray) golfDictionary.map.get("holes");
		return holeArray.size();
	}

	/** Processes changes to the scorecard's hole values: on a SCORERETURN result, re-tally the total score
	 * and reload the totals row and the row of the pushed hole if it changed.
	 */
	@Override
	public void onActivityResult (int reqcode, int ret, Intent intent) {
		if (reqcode == SCORERETURN) {
			if (calculateScores()) {
				// scoreIndex is the totals row in section 0.
				reloadRow(new IndexPath(0, scoreIndex));
				// pushedSR was set when the hole fragment was shown.
				reloadRow(pushedSR);
			}
		}
	}

	/** Load our data from the golf dictionary, set our arguments and enable the options menu. */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		args = getArguments();
		setHasOptionsMenu(true);
		// The saved scorecard in the files directory wins. Without it, the bundled "Golf"
		// dictionary is loaded.
		golfDictionary = (Dictionary) AppUtils.loadPlist(TappedApp.filesDir, kGolfList);
		if (golfDictionary == null)
			golfDictionary = (Dictionary)AppUtils.loadPlist((File)null, "Golf");
		// Totals are computed before the first bind so the totals row starts correct.
		calculateScores();
	}

	/** Tracks the current screen. */
	@Override
	public void onStart() {
		super.onStart();
		TappedApp.trackScreen("Golf", null, null);
	}

	/** Handles the user tapping at a row's indexPath based on where it falls in the table. */
	@Override
	public void tappedAt (final IndexPath path) {
		if (path.section == 0) {
			int row = path.row;

			// Use an integer comparison to make sure we're not tapping "show course map"
			if (row == courseIndex) {
				CourseMapFragment mapFragment = new CourseMapFragment();
				mapFragment.args.putString("pageTitle", "Golf Course");
				mapFragment.golfData = golfDictionary;
				mapFragment.kMapIndexType = "golfMapIndex";
				mapFragment.kMapContextType = "golfContext";
				activity.showFragment(mapFragment);

			// Use an integer comparison to make sure we're not tapping "reset scores"
			} else if (row == scoreIndex) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setTitle("Really Clear All Scores?");
				alertDialog.setIcon(DrawableResources.ic_dialog_alert);
				alertDialog.setPositiveButton ("Clear", new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int whichButton) {
						ObjectArray holes = (ObjectArray) golfDictionary.map.get(kGolfHoles);
						for (Dictionary hole : holes) {
							hole.map.remove(kGolfHoleScore);
						}
						// Removing the start date leaves the totals row title blank.
						golfDictionary.map.remove(kGolfStartDate);
						if (calculateScores()) {
							dataUpdated();
						}
						// Saved after every clear, whether or not the total changed.
						AppUtils.savePlist("Golf", golfDictionary);
					}
				} );
				alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick (DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	        	}
				} );
				alertDialog.create().show();

			// The row is from a dictionary entry, which may be a website, a telephone, or both
			} else {
				@SuppressWarnings("unchecked")
				ObjectArray infoArray = (ObjectArray) golfDictionary.map.get("info");
				@SuppressWarnings("unchecked")
				Dictionary info = (Dictionary) infoArray.get(path.row);
				String number = info.getString("number");
				String website = info.getString("url");
				// An empty number counts as none, so the website is used instead. Without
				// telephony the info shows in the detail fragment rather than dialing.
				if (number != null && number.length() > 0) {
					if (TappedApp.isNoTelephony) {
						ObjectArray data = new ObjectArray(1);
						data.items.add(info);
						activity.showFragment(ContactDetailFragment.newInstance(data, new ArrayList<>(Arrays.asList("number", "url")), Boolean.FALSE));
					} else {
						AppUtils.dial(activity, null, false, info, null);
					}
				} else if (website != null)
					activity.showFragment(WebViewController.newInstance(website, "Golf"));
			}
		} else {
			Fragment holeFragment = HoleFragment.newInstance(golfDictionary, path.row);
			// The target and request code route the hole fragment's result back to
			// onActivityResult as SCORERETURN.
			holeFragment.setTargetFragment(this, SCORERETURN);
			activity.showFragment(holeFragment);
			// Remembered so onActivityResult can reload this hole's row after a score change.
			pushedSR = new IndexPath(path);
		}
	}

	/** Since GolfViewController has four views, figure out which one path is in. The views are familiar to us by their enumeration. */
	@Override
	public int viewTypeAt (final IndexPath path) { 
		// Relies on courseIndex and scoreIndex set by numberOfRowsInSection for section 0.
		if (path.section == 0) {
			if (path.row == courseIndex)
				return COURSEMAP;
			else if (path.row == scoreIndex)
				return OVERALLSCORE;
			else
				return INFO;
		} else
			return HOLESCORE;
	}

	/** Returns the section header name: the first section has none, the holes section has instructions. */
	@Override
	public String titleForHeaderInSection (int section) {
		return (section == 0) ? null : "Tap a cell below to enter your strokes, and your totals will be displayed above. To reset, tap the cell above.";
	}

	/** Implementation of the score totals row holder. We use the starting date to tell us whether we should display the golf card's date. */
	public class TotalsRowHolder extends TripleCell {
		@Override
		public void bind (IndexPath path) {
			DateValue startDate = (DateValue) golfDictionary.map.get(kGolfStartDate);
			// No start date means an empty title.
			title.setText((startDate != null) ? displayDateFormat.format(startDate.date) : "");
			label1.setText("Out:");
			label2.setText("In:");
			label3.setText("Total:");
			value1.setText(String.format("%d", outTotal));
			value2.setText(String.format("%d", inTotal));
			value3.setText(String.format("%d", total));
			itemView.setEnabled(true);
		}
	}

	/** Implementation of the hole row holder. */
	public class HoleRowHolder extends DetailCell {
		@Override
		public void bind (IndexPath path) {
			ObjectArray holes = (ObjectArray) golfDictionary.map.get(kGolfHoles);
			Dictionary hole = (Dictionary) holes.get(path.row);
			// Holes are labelled from 1 while rows start at 0.
			label.setText(String.format("Hole %d", path.row + 1));
			NumberValue obj = (NumberValue) hole.map.get(kGolfHoleScore);
			// A missing score shows "0", matching how calculateScores counts it.
			detail.setText((obj != null) ? obj.toString() : "0");
		}
	}

	/** Implementation of the golf info row holder. */
	public class InfoRowHolder extends SubtitleCell {
		@Override
		public void bind (IndexPath path) {
			ObjectArray infoArray = (ObjectArray) golfDictionary.map.get("info");
			Dictionary info = (Dictionary) infoArray.get(path.row);
			String title = info.getString("name");
			label.setText(title);
			String detailText = info.getString("detail");
			detail.setText(detailText);
		}
	}

	/** Implementation of the course map row holder. */
	public class CourseMapRowHolder extends SimpleCell {
		@Override
		public void bind (IndexPath path) {
			label.setText("Course Map");
		}
	}

}
