package app.detail;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welriria.apis.GolfViewController;
import com.welriria.app.TappedApp;

import app.data.AppUtils;

import app.plist.Dictionary;
import app.plist.ObjectArray;

import java.util.Iterator;

// Course map: a tap near a hole's spot on the map opens that hole's page.
//
public class CourseMapFragment extends MapFragment {
	public ObjectArray holes;
	public Dictionary golfData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// golfData is set on the fragment before onCreate; after a restore it is reloaded from the
		// saved file first, since maps is taken from it.
		if( savedInstanceState != null ) {
			golfData = (Dictionary) AppUtils.loadPlist(TappedApp.filesDir, "Golf");
		}
		maps = (ObjectArray) golfData.map.get("maps");
		super.onCreate(savedInstanceState);
		holes = (ObjectArray)golfData.map.get("holes");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		loadMap(mapIndex);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		TappedApp.trackScreen("Golf: Course Map", null, null);
	}
	
	@Override public void touched(PointF pos) {
		Dictionary choice = null;
		Iterator iterator = holes.iterator();
		while (iterator.hasNext()) {
			Dictionary hole = (Dictionary) iterator.next();
			RectF r = AppUtils.toRectF(hole.map.get("rect"));
			if (r == null)
				continue;
			// grow the hole's spot into a square hit area
			float hitpad = HITSIZE / 2.0f;
			// The square is centred on the rect's top-left corner and ignores its size, e.g. left
			// 100, top 200 and HITSIZE 40 give 80 to 120 by 180 to 220.
			r.left -= hitpad;
			r.top -= hitpad;
			r.right = r.left + HITSIZE;
			r.bottom = r.top + HITSIZE;

			// The first hole whose square contains the tap wins.
			if (r.contains(pos.x, pos.y)) {
				choice = hole;
				break;
			}
		}
		// The zero-based index is what HoleFragment expects.
		if( choice != null ) {
			// HoleFragment reports a new score to its target.
			HoleFragment holeFragment = HoleFragment.newInstance(golfData, holes.items.indexOf(choice));
			holeFragment.setTargetFragment(this, GolfViewController.SCORERETURN);
			pa.showFragment(holeFragment);
		}
		
		// The base handling runs whether or not a hole was hit.
		super.touched(pos);
	}

}
