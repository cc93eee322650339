/*
 * Shows ski lifts as a sectioned table, one section per lift group and one row per lift, all read
 * from the shared LiftStatus singleton. Each row shows a status icon tinted by status, the lift
 * name, and a detail line built from difficulty or status name, hours and message. Tapping a lift
 * that has coordinates opens a dialog with one row per key in LiftStatus.liftKeys. While resumed,
 * a local broadcast receiver reloads the table and title on each lifts-updated action. onResume
 * may start a refresh and spinner, and onPause hides the spinner and unregisters the receiver.
 */
package com.welriria.apis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.app.TappedApp;

import com.welriria.R;
import app.data.AppUtils;
import app.data.LiftStatus;
import app.detail.TableFragment;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;
import app.plist.Value;

import java.util.Date;

public class LiftsViewController extends TableFragment {
	public static final String LOG_TAG = "LiftsView";
	
	/**
	 * Each element is a group Dictionary with "groupName" and a "lifts" ObjectArray of lift
	 * dictionaries; it is read once in onCreate.
	 */
	public ObjectArray liftGroups;
	public IntentFilter filter;
	/**
	 * Kept apart from args so that every buildTitle starts from the plain page title, not from one
	 * that already has a date in it.
	 */
	public String baseTitle;
	
	public static LiftsViewController newInstance(Dictionary args) {
		LiftsViewController fragment = new LiftsViewController();
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setup our receiver for table updates
		filter = new IntentFilter();
		filter.addAction(LiftStatus.liftsUpdatedAction);
		
		// fetch list of lift groups
		liftGroups = LiftStatus.getInstance().liftGroups;
		
		// Read before buildTitle first overwrites "pageTitle" in args.
		baseTitle = args.getString("pageTitle");
		
		// fetch lift data 
		configureFromDictionary(LiftStatus.getInstance().liftData);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// track this screen
		TappedApp.trackScreen("Lifts", null, null);
	}

	/**
	 * Picks a title in this order: LiftStatus.currentTitle when non-null, then baseTitle formatted
	 * with the last update date, then baseTitle alone. It stores the result in args before telling
	 * the host.
	 */
	public void buildTitle() {
		String title = LiftStatus.currentTitle;
		if (title == null) {
			Date lastUpdate = LiftStatus.getInstance().updatedDate;
			if (lastUpdate != null)
				title = AppUtils.formatTitle(lastUpdate, baseTitle);
			else
				title = baseTitle;
				
		}

		// set new content title
		args.putString("pageTitle", title);
		host.updateTitle();
	}
	
	public class LiftRowHolder extends SubtitleCell {
		@Override
		public void bind(IndexPath indexPath) {
			Dictionary lift = dictionaryForSectionRow(indexPath);
			NumberValue imageId = (NumberValue )lift.map.get("liftImage");
			// Status is read for every lift and used as an index into iconColors and statusNames,
			// so it must lie within both arrays; a lift with no "status" entry fails here.
			int status = (int )((NumberValue )lift.map.get("status")).value;
			
			// update the status image
			if (imageId != null) {
				cellImage.setImageResource((int )imageId.value);
				cellImage.setColorFilter(LiftStatus.iconColors[status]);
			} else
				cellImage.setImageBitmap(null);
			
			// set main title
			label.setText(lift.getString("name"));
			
			// assemble detail text
			StringBuilder text = new StringBuilder();
			// Difficulty, when present, takes the place of the status name.
			if ((Value )lift.map.get("difficulty") != null)
				text.append(lift.getString("difficulty"));
			else
				text.append(LiftStatus.statusNames[status]);
			
			String hours;
			// "liftHours" is preferred over "times", the same order the detail dialog uses.
			if ((Value )lift.map.get("liftHours") != null)
				hours = lift.getString("liftHours");
			else
				hours = lift.getString("times");
			if (hours != null) {
				// Status 1 appends the hours bare; any other status wraps non-empty hours, so
				// "9-4" becomes " (Hours 9-4)".
				if (status == 1)
					text.append(String.format(" %s", hours));
				else if (hours.length() > 0)
					text.append(String.format(" (Hours %s)", hours));
			}
			
			if ((Value )lift.map.get("liftMessage") != null) {
				// The hours variable is reused for the message, which is added after ". " only
				// when non-empty.
				hours = lift.getString("liftMessage");
				if (hours.length() > 0)
					text.append(String.format(". %s", hours));
			}
			
			// set the text
			detail.setText(text);
		}
	}
	
	// ---- LIFT DETAIL DIALOG ----
	
	public static class LiftDetailDialog extends AlertDialog {
		
		/**
		 * The constructor builds, configures and shows a dialog from a Builder, so constructing
		 * the object is enough to display it, as tappedAt does.
		 */
		public LiftDetailDialog(Context context, Dictionary lift) {
			super(context, 0);
			LiftDetailAdapter adapter = new LiftDetailAdapter(context, lift);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(lift.getString("name"));
            // Tapping any row only dismisses the dialog.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            // A transparent selector keeps rows from showing a press highlight.
            dialog.getListView().setSelector(R.drawable.transparent);
            dialog.setCanceledOnTouchOutside(true);
            // The cast requires the context to be an Activity; tappedAt passes host.
            dialog.setOwnerActivity((Activity )context);
            dialog.show();
            
            // track this dialog
            TappedApp.trackScreen("Lift Detail", lift.getString("name"), null);
		}
		
		public static class LiftDetailAdapter extends BaseAdapter {
			public LayoutInflater inflater;
			public Dictionary lift;
			
			public LiftDetailAdapter(Context context, Dictionary lift) {
				this.lift = lift;
				inflater = LayoutInflater.from(context);
			}
			
			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public int getCount() {
				// Each lift gets one row per key in liftKeys, in that list's order.
				return LiftStatus.getInstance().liftKeys.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, final ViewGroup parent) {
				String key = LiftStatus.getInstance().liftKeys.items.get(position).toString();
				DetailRowHolder holder;
				
				// Row views are recycled, and the holder stored as the tag saves repeated
				// findViewById lookups.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listrow_default_detail, parent, false);
					
					holder = new DetailRowHolder();
					holder.labelView = (TextView )convertView.findViewById(R.id.textLabel);
					holder.valueView = (TextView )convertView.findViewById(R.id.textDetail);
					convertView.setTag(holder);
				} else
					holder = (DetailRowHolder)convertView.getTag();
				
				// configure the row view
				if (key.equals("status")) {
					holder.labelView.setText("Status");
					holder.valueView.setText(LiftStatus.statusNames[(int )((NumberValue )lift.map.get("status")).value]);
				} else if (key.equals("times")) {
					holder.labelView.setText("Hours");
					holder.valueView.setText((lift.getString("liftHours") != null ? lift.getString("liftHours") : lift.getString("times")));
				} else if (key.equals("duration")) {
					holder.labelView.setText("Travel Time");
					float mins = (float)((NumberValue )lift.map.get("duration")).value;
					// %.2g keeps two significant digits, so 4.5 shows as "4.5 Minutes".
					holder.valueView.setText(String.format("%.2g Minutes", mins));
				} else if (key.equals("rise")) {
					holder.labelView.setText("Vertical Rise");
					float val = (float )((NumberValue )lift.map.get("rise")).value;
					holder.valueView.setText(AppUtils.formatHeight(val, LiftStatus.getInstance().siUnits));
				} else if (key.equals("length")) {
					holder.labelView.setText("Length");
					float val = (float )((NumberValue )lift.map.get("length")).value;
					holder.valueView.setText(AppUtils.formatHeight(val, LiftStatus.getInstance().siUnits));
				} else if (key.equals("type")) {
					holder.labelView.setText("Type");
					String liftType = lift.getString("type");
					// The raw type is tried as a string resource name; when one is found (id not
					// 0) its text replaces the raw value.
					int typeId = TappedApp.appContext.getResources().getIdentifier(liftType, "string", TappedApp.packageName);
					if (typeId != 0)
						liftType = TappedApp.appContext.getString(typeId);
					holder.valueView.setText(liftType);
				} else if (key.equals("capacity")) {
					holder.labelView.setText("Capacity");
					holder.valueView.setText(lift.getString("capacity") + " Passengers");
				} else if (key.equals("restaurant")) {
					holder.labelView.setText("Food");
					// The value indexes l_serviceskeys, so 3 shows "Bottom & Top".
					holder.valueView.setText(l_serviceskeys[(int )((NumberValue )lift.map.get("restaurant")).value]);
				} else if (key.equals("skipatrol")) {
					holder.labelView.setText("Ski Patrol");
					holder.valueView.setText(l_patrol[(int )((NumberValue )lift.map.get("skipatrol")).value]);
				} else if (key.equals("restroom")) {
					holder.labelView.setText("Restrooms");
					holder.valueView.setText(l_serviceskeys[(int )((NumberValue )lift.map.get("restroom")).value]);
				}
				
				return convertView;
			}
			
			public static class DetailRowHolder {
				public TextView labelView;
				public TextView valueView;
			}
		}
		
	}

    // Update broadcast receiver for table updates
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action; this check guards the receiver on its own.
            if (LiftStatus.liftsUpdatedAction.equals(intent.getAction()))
            	dataUpdated();
        }
    };
	
	// ---- TABLEFRAGMENT METHODS ----
	
	@Override
	public int numberOfSections() {
		return liftGroups.size();
	}

	public Dictionary dictionaryForSectionRow(IndexPath indexPath) {
		// The section picks the group and the row picks the lift within its "lifts" array.
		Dictionary group = (Dictionary )liftGroups.get(indexPath.section);
		ObjectArray lifts = (ObjectArray )group.map.get("lifts");
		return (Dictionary )lifts.get(indexPath.row);
	}

	@Override
	public int numberOfRowsInSection(int section) {
		Dictionary group = (Dictionary )liftGroups.items.get(section);
		ObjectArray lifts = (ObjectArray )group.map.get("lifts");
		return lifts.size();
	}

	@Override
	public CellHolder holderForType(int type) {
		return new LiftRowHolder();
	}

	@Override
	public String titleForHeaderInSection(int section) {
		Dictionary group = (Dictionary )liftGroups.items.get(section);
		return group.getString("groupName");
	}

	@Override
	public void dataUpdated() {
		// An update can change currentTitle or the update date, so the title is rebuilt after the
		// table reloads.
		super.dataUpdated();
		
		// my title might have changed
		buildTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// register broadcast receiver
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);

		// check for refresh
		if (LiftStatus.getInstance().refresh(host, false))
			TappedApp.toggleSpinner("");
		
		// update my content title, if needed
		buildTitle();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// disable spinner, unregister receiver
        TappedApp.toggleSpinner(null);
        TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is replaced only when the host is the home screen.
		if (host.isHomeScreen()) {
			menu.clear();
			inflater.inflate(R.menu.generalrefresh_main, menu);
			host.tintMenuIcons(menu, new int[0]);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.menu_generalrefresh) {
    		if (LiftStatus.getInstance().refresh(host, true))
    			TappedApp.toggleSpinner("");
    	}
    	
    	// Returns true for every item, including ones this screen does not act on.
    	return true;
    }

	@Override
	public void tappedAt(IndexPath indexPath) {
		Dictionary dict = dictionaryForSectionRow(indexPath);
		Value coords;
		
		// only lifts with coordinates open the detail dialog
		if ((coords = (Value )dict.map.get("coordinates")) != null) {
			new LiftDetailDialog(host, dict);
		}
	}

	/**
	 * Indexed by the restaurant and restroom values 0 to 3; l_patrol is indexed by the skipatrol
	 * value 0 or 1.
	 */
	public static final String[] l_serviceskeys = { "No", "Bottom", "Top", "Bottom & Top" };
	public static final String[] l_patrol = { "No", "Yes" };
}
