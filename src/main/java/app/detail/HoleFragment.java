/*
 * Shows the page for one hole. Section 0 has a strokes row, plus description and map rows when the
 * hole data has them; section 1 has one row per marker. newInstance passes the hole index in the
 * arguments and hands over golfData directly, and after a restore onCreate reloads golfData from
 * the saved plist. Tapping strokes opens ScoreDialogFragment targeted at this fragment, and its
 * result comes back through onActivityResult. That method saves and refreshes, then passes the
 * result on to this fragment's own target. Tapping the map row opens HoleMapFragment.
 */
package app.detail;

import android.content.Intent;
import android.os.Bundle;

import com.welriria.apis.GolfViewController;
import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.drawable.ArrayIds;

import app.plist.DateValue;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;

import java.util.Date;

/**
 * Implements the rows of the list that make up the little menu for a hole.
 */
public class HoleFragment extends TableFragment {
	public Dictionary golfData, holeData;
	/**
	 * -1 means the row is absent; numberOfRowsInSection assigns these, so it must run before
	 * holderForType or tappedAt compare against them.
	 */
	public int mapRow = -1, strokesRow = 0, descriptionRow = -1;
	
	public static HoleFragment newInstance(Dictionary golfData, int hole) {
		HoleFragment f = new HoleFragment();
		f.args.putString("pageTitle", String.format("Hole %d", hole + 1));
		f.args.putInt("hole", hole);
		f.golfData = golfData;
		return f;
	}
	
	@Override public int numberOfSections() {
		return 2;
	}
	
	// section 0: strokes, then description and map when the hole has them;
	// section 1: one row per marker
	@Override public int numberOfRowsInSection(int section) {
		if( section == 0 ) {
			int row = 0;
			strokesRow = row++;
			// Indices follow the order rows are added: with a map but no description, mapRow is 1
			// and descriptionRow stays -1.
			if( holeData.map.get("description") != null ) descriptionRow = row++;
			if( holeData.map.get("map") != null ) mapRow = row++;
			return row;
		} else {
			return ((ObjectArray) holeData.map.get("markers")).size();
		}
	}
	
	// Reload the golf data after a restore and pick out this hole.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( savedInstanceState != null ) {
			golfData = (Dictionary) AppUtils.loadPlist(TappedApp.filesDir, "Golf.plist");
		}
		// golfData must already be set, either by newInstance or by the reload above, or this
		// lookup fails.
		holeData = (Dictionary) ((ObjectArray) golfData.map.get("holes")).get(getArguments().getInt("hole"));
	}
	
	// Golf data is kept persistent so that we remember your scores.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Scores live in golfData, so writing it here is what lets a restored fragment find them
		// again.
		AppUtils.savePlist("Golf.plist", golfData);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ScoreDialogFragment reports 1 only after a stroke button was tapped; a plain dismissal
		// reports 0 and is ignored here.
		if (requestCode == GolfViewController.SCORERETURN && resultCode == 1) {
			// A score was set: mark the start date and save.
			//
			golfData.put("golfStartDate", new DateValue(new Date()));
			AppUtils.savePlist("Golf.plist", golfData);
			dataUpdated();
			// Hands the same result code on, with no intent, so the fragment that opened this page
			// (the course map uses SCORERETURN) can react too.
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
		}
	}

	public Dictionary dictionaryForSectionRow(IndexPath path) {
		return (path.section == 1) ? (Dictionary) ((ObjectArray) holeData.map.get("markers")).get(path.row) : null;
	}
	@Override
	public CellHolder holderForType(int type) {
		// Section 0 view types are row indices and markers use 3, which no section 0 row can reach
		// since at most three rows exist there.
		if( type == mapRow ) return new MapRowHolder();
		if (type == descriptionRow) return new DescriptionRowHolder();
		if (type == strokesRow) return new StrokesRowHolder();
		return new MarkerRowHolder();
	}
	@Override
	public String titleForHeaderInSection(int section) {
		return (section == 1) ? "" : null;
	}
	@Override
	public int viewTypeAt(IndexPath path) {
		return (path.section == 0) ? path.row : 3;
	}
	
	public class MapRowHolder extends SimpleCell {
		@Override public void bind(IndexPath path) {
			label.setText("Map");
		}
	}

	public class DescriptionRowHolder extends WebTextCell {
		@Override public void bind(IndexPath path) {
			loadHtml(holeData.getString("description"));
		}
	}
	public class StrokesRowHolder extends DetailCell {
		@Override public void bind(IndexPath path) {
			label.setText(golfData.map.get("discMode") != null ? "Throws" : "Strokes");
			NumberValue strokeCount = (NumberValue)holeData.map.get("strokeCount");
			detail.setText(strokeCount != null ? strokeCount.toString() : "enter score");
		}
	}
	public class MarkerRowHolder extends TripleCell {
		@Override public void bind(IndexPath path) {
			Dictionary markerData = dictionaryForSectionRow(path);
			// Marker titles are picked by row, so a hole must not list more markers than the
			// Golf_Markers array has entries.
			String[] titles = getResources().getStringArray(ArrayIds.Golf_Markers);
			
			title.setText(titles[path.row]);
			label1.setText(golfData.getString("distanceUnitName"));
			value1.setText(markerData.getString("yards"));
			
			if( golfData.getString("discMode") == null ) {
				label2.setText("Handicap:");
				value2.setText(markerData.getString("hcp"));
			}
			
			label3.setText("Par:");
			value3.setText(markerData.getString("par"));
		}
	}
	@Override
	public void tappedAt(IndexPath path) {
		if (path.section != 0) return;
		if (path.row == mapRow) {
			String color = golfData.getString("holeBackgroundColor");
			// Falls back to 0xffffff when the golf data has no holeBackgroundColor.
			int backgroundColor = (color != null) ? AppUtils.parseColor(color) : 0xffffff;
			int hole = getArguments().getInt("hole");
			ImageViewFragment mapFragment = new HoleMapFragment();
			// The zero-based hole index is passed; HoleMapFragment adds 1 for the drawable name
			// and title.
			mapFragment.args.putInt("holeNumber", hole);
			mapFragment.args.putInt("backgroundColor", backgroundColor);
			host.showFragment(mapFragment);
		} else if (path.row == strokesRow) {
			Dictionary hole = this.holeData;
			final ScoreDialogFragment frag = new ScoreDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			args.putString("pageTitle", "Set Score");
			// The dialog also reads holeData through its target in its own onCreate, which covers
			// the case where it is recreated.
			frag.hole = hole;
			frag.setTargetFragment(this, GolfViewController.SCORERETURN);
			frag.show(host.getSupportFragmentManager(), "fragmentDialog");
		}
	}
}
