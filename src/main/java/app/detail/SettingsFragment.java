/*
 * Shows one of several preference panes, chosen by the prefType argument, and reacts to changes
 * made in it. The main pane titles each list with its current entry and picks storage entries by
 * the cloud setting. The refresh pane summarises each feed's interval and edits it through a
 * stepping time picker. The Briroto pane edits the sharing profile. Changes are listened for only
 * between onResume and onPause and are merely flagged there. onStop then applies them and
 * broadcasts settingsChangedAction.
 */
package app.detail;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.data.LocationTracker;
import app.data.Prefs;
import app.data.ResortMap;
import app.data.TrackLogManager;
import app.drawable.ArrayIds;
import app.drawable.DrawableResources;
import app.drawable.StringIds;
import app.plist.Dictionary;

import com.welriria.app.BrirotoManager;
import com.welriria.app.PushWooshManager;
import com.welriria.app.TappedApp;

/**
 * Class for refresh interval preference pane and app settings pane.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Broadcast from onStop whenever a change was seen while the pane was showing.
	 */
	public static final String settingsChangedAction = TappedApp.packageName + ".settingsChanged";
	public static final String[] viewControllerNames = {"ConditionsViewController", "LiftsViewController", "EventViewController", "DealViewController", "PhotoViewController", "TrailViewController", "CamViewController"};
	/**
	 * The seven keys accepted by updateRefreshSummary and walked by onResume on non-main panes.
	 */
	public static final String[] refreshPrefKeys = {"pref_refreshConditions", "pref_refreshLifts", "pref_refreshEvents", "pref_refreshDeals", "pref_refreshPhotos", "pref_refreshTrails", "pref_refreshCams"};
	public static final String[] brirotoPrefKeys = {"brirotoNickname", "brirotoPhone"};

	public BaseActivity activity;
	public Resources resources;
	public Bundle args;
	public String prefType, intervalKey;
	/**
	 * lastCloudSetting is the pref_useCloud value at creation or at the last applied change,
	 * compared in onStop to detect a switch.
	 */
	public int lastCloudSetting, storageNamesRes, storageValuesRes;
	public boolean prefsChanged = false;

	public static SettingsFragment newInstance(String prefType) {
		var fragment = new SettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		args.putString("prefType", prefType);
		args.putString("pageTitle", "Settings");
		return fragment;
	}

	/**
	 * Loads the pane named by the "prefType" argument (an xml resource of that name) over the
	 * app's preferences.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		activity = (BaseActivity)getActivity();
		resources = getResources();
		args = getArguments();
		prefType = args.getString("prefType");
		// The xml is looked up by name at run time, so prefType must equal an xml resource name in
		// the app package.
		addPreferencesFromResource(resources.getIdentifier(prefType, "xml", TappedApp.packageName));
		lastCloudSetting = Prefs.getIntValue("pref_useCloud");
		if (prefType.equals("preferences_main"))
			updateStorageEntries();
		// The Briroto pane shows and edits the stored sharing profile.
		if (prefType.equals("preferences_briroto"))
			for (String key : brirotoPrefKeys) {
				EditTextPreference pref = findPreference(key);
				// Each field starts from the stored gProfile dictionary under the same key as the
				// preference.
				pref.setText(((Dictionary)Prefs.getJsonValue("gProfile")).getString(key));
				pref.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
				pref.setOnPreferenceChangeListener(profileListener);
			}
	}

	/**
	 * Turns the stored interval in ms into whole minutes, then hours and minutes: 5400000 is 90
	 * min, shown as "1 hr 30 min"; 3600000 gives "1 hr", 300000 "5 min". The summary is set only
	 * on the refresh pane for the seven keys. The return value only says whether the key has a
	 * preference here, and onSharedPreferenceChanged filters on it.
	 */
	public final boolean updateRefreshSummary(String key) {
		Preference pref = findPreference(key);
		if (pref != null && prefType.equals("preferences_refresh") && (key.equals(refreshPrefKeys[0]) || key.equals(refreshPrefKeys[1])
				|| key.equals(refreshPrefKeys[2]) || key.equals(refreshPrefKeys[3]) || key.equals(refreshPrefKeys[4])
					|| key.equals(refreshPrefKeys[5]) || key.equals(refreshPrefKeys[6]))) {
			int m = (int)(Prefs.getRefreshInterval(key) / 60000L);
			int hrs = m / 60, mins = m % 60;
			CharSequence summary = hrs == 0 ? String.format("%d min", mins) : mins == 0 ? String.format("%d hr", hrs) : String.format("%d hr %d min", hrs, mins);
			pref.setSummary(summary);
		}
		return pref != null;
	}

	/**
	 * Updates displayed values of general preferences.
	 */
	public final void updateSummary(String key) {
		Preference pref = findPreference(key);
		if (pref != null && prefType.equals("preferences_main")) {
			ListPreference listPref = (ListPreference)pref;

			// The title is the resource string, two spaces and the selected entry's label, set
			// only when the list has entries.
			if (listPref.getEntries().length > 0) {
				var prefTitle = key.equals("pref_units") ? StringIds.prefUnitTitle
						: key.equals("pref_season") ? StringIds.prefSeasonTitle
							: key.equals("pref_useCloud") ? StringIds.prefStorageTitle
								: key.equals("pref_notifications") ? StringIds.prefNotificationsTitle
									: key.equals("pref_stoplogs") ? StringIds.prefLogBatteryTtitle : key.equals("pref_suspend") ? StringIds.prefLogSuspendTtile
										: key.equals("pref_analytics") ? StringIds.prefAnalyticsTitle : 0;
				CharSequence currentValue = listPref.getEntry();
				pref.setTitle(String.format("%s:  %s", resources.getString(prefTitle), currentValue));
			}
		}
	}

	public final int readIntPref(String key) {
		ListPreference pref = (ListPreference)(findPreference(key));
		// The list's values must be integer strings; a key with no preference reads as 0.
		return pref != null ? Integer.parseInt(pref.getValue()) : 0;
	}

	public final void updateStorageEntries() {
		ListPreference pref = (ListPreference)(findPreference("pref_useCloud"));
		// Stored value 0 picks storageNames and storageValues; any other value picks the GD pair.
		if (Prefs.getIntValue("pref_useCloud") == 0) {
			storageNamesRes = ArrayIds.storageNames;
			storageValuesRes = ArrayIds.storageValues;
		} else {
			storageNamesRes = ArrayIds.storageNamesGD;
			storageValuesRes = ArrayIds.storageValuesGD;
		}
		pref.setEntries(storageNamesRes);
		pref.setEntryValues(storageValuesRes);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// On the home screen the menu items are removed.
		if (activity.isHomeScreen()) {
			menu.clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View listView = super.onCreateView(inflater, container, savedInstanceState);

		listView.setBackgroundColor(ContextCompat.getColor(TappedApp.appContext, android.R.color.background_light));

		// Set separator line drawable
		var separator = ContextCompat.getDrawable(activity, DrawableResources.divider_listrow);
		setDivider(separator);
		final TypedValue tv = new TypedValue();
		int topMargin;
		// The theme's action bar height, in pixels, becomes top padding so the list starts below
		// the bar; 96 px is used if the attribute is missing.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			topMargin = TypedValue.complexToDimensionPixelSize(tv.data, resources.getDisplayMetrics());
		else {
			topMargin  = 96;
		}
	    listView.setPadding(0, topMargin, 0, 0);
		
		setHasOptionsMenu(true);
		return listView;
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Summaries are refreshed here because values may have changed while the pane was paused.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		if (prefType.equals("preferences_main")) {
			updateSummary("pref_units");
			updateSummary("pref_season");
			updateSummary("pref_useCloud");
			updateSummary("pref_notifications");
			updateSummary("pref_stoplogs");
			updateSummary("pref_suspend");
			updateSummary("pref_analytics");
		}
		else for (String key : refreshPrefKeys)
			updateRefreshSummary(key);
	}

	/**
	 * The refresh entry of the main pane opens the refresh pane; an entry there opens the interval
	 * picker for its feed at the stored interval.
	 */
	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		if (preference.getKey().equals("pref_refresh")) {
			activity.showFragment(SettingsFragment.newInstance("preferences_refresh"));
			return true;
		}
		if (preference.getKey().equals("pref_briroto")) {
			activity.showFragment(SettingsFragment.newInstance("preferences_briroto"));
			return true;
		}
		// Clicks on other panes get the default handling.
		if (!prefType.equals("preferences_refresh"))
			return super.onPreferenceTreeClick(preference);
		// The dialog's result handler reads intervalKey to know which feed to store.
		intervalKey = preference.getKey();
		// A 90 min interval opens the picker at hour 1, minute 30, in 24-hour mode.
		int m = (int)(Prefs.getRefreshInterval(intervalKey) / 60000L);
		new IntervalPickerDialog(activity, timeSetListener, m / 60, m % 60, true, preference.getTitle()).show();
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Changes to keys with no preference on this pane are ignored.
		if (updateRefreshSummary(key)) {
			Preference preference = findPreference(key);
			prefsChanged = true;
			updateSummary(key);
			TappedApp.trackScreen("Settings", preference.getTitle().toString(), null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		TappedApp.trackScreen("Settings", null, null);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Nothing is applied unless a change was seen since the last stop.
		if (prefsChanged) {
			if (prefType.equals("preferences_main")) {
				AppUtils.unitsPreference = readIntPref("pref_units") > 0;   // read the setting
				ResortMap resorts = TappedApp.resort;
				if (resorts.seasonsEnabled) 
					resorts.setSummer(readIntPref("pref_season") > 0);
				PushWooshManager.getInstance().registerForPush();

				int curCloud = Prefs.getIntValue("pref_useCloud");
				// A cloud switch resets location mode flags and track logs, refreshes seasons,
				// announces updated logs and reloads the data store; switching to a nonzero value
				// also sets startupFlag.
				if (lastCloudSetting != curCloud) {
					if (curCloud > 0) {
						TappedApp.startupFlag = true;
					}
					LocationTracker.getInstance().setModeFlags(LocationTracker.MODE_OFF_MAP | LocationTracker.MODE_LOGGING);
					TrackLogManager logManager = TrackLogManager.instance;
					logManager.reset(true);
					logManager.updateSeasons();
					TappedApp.sendNoteBroadcast(TrackLogManager.logsUpdatedAction, -1);
					TappedApp.dataStore.reload();	
					lastCloudSetting = curCloud;
				}
			}

			TappedApp.sendNoteBroadcast(settingsChangedAction, -1);
			// Cleared so the next stop does nothing unless new changes arrive.
			prefsChanged = false;
		}
	}

	public class IntervalPickerDialog extends TimePickerDialog {

		/**
		 * Debuggable builds step by 1 minute, others by 5.
		 */
		public final int minuteStep = TappedApp.isDebuggable ? 1 : 5;
		/**
		 * The minute the dialog last forced, starting at the stored minute.
		 */
		public int currentMinute = 0;
		public boolean updatingMinute = false;
		public String title;

		public IntervalPickerDialog(Context context, TimePickerDialog.OnTimeSetListener listener, 
				int hourOfDay, int minute, boolean is24hr, CharSequence type) {
			super(context, listener, hourOfDay, minute, is24hr);
			currentMinute = minute;
			title = String.format("%s Refresh Interval", type);
			setCanceledOnTouchOutside(true);
			setTitle(title);
		}

		/**
		 * Hack to prevent selection of a non-multiple time interval by modifying display.
		 */
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			super.onTimeChanged(view, hourOfDay, minute);
			setTitle(title);

			// setCurrentMinute calls back into onTimeChanged, and updatingMinute makes that inner
			// call do nothing.
			if (!updatingMinute) {
				// Scrolling down past 0 wraps to 59, so 59 after 0 counts as a step down. With a
				// step of 5, 0 becomes -5 and then 55.
				if (minute < currentMinute || (minute == 59 && currentMinute == 0)) { // too small or wrapped!
					// A move shifts a whole step from the last forced value, not to the picked
					// minute: from 10 with step 5, picking 11 gives 15 and picking 9 gives 5.
					currentMinute -= minuteStep;
				} else if (minute > currentMinute)
					currentMinute += minuteStep;
				if (currentMinute < 0)
					currentMinute += 60;
				currentMinute =  (currentMinute % 60);
				// Zero hours and zero minutes becomes one step, so the shortest interval is 5 min,
				// or 1 in debuggable builds.
				if (currentMinute == 0 && hourOfDay == 0)
					currentMinute = minuteStep;
				updatingMinute = true;   // recursive call
				view.setCurrentMinute(currentMinute);
				updatingMinute = false;
			}
		}
	}

	/**
	 * Hours times 60 plus minutes, times 60000 ms; outside debuggable builds, minutes round to the
	 * nearest 5 via (min + 2) / 5 * 5, so 13 gives 15 and 12 gives 10. At most 23 h 55 min, that
	 * is 86100000 ms, which fits an int.
	 */
	public TimePickerDialog.OnTimeSetListener timeSetListener = (picker, hr, min) -> {
		int m, v1, v2, dt;
		if (TappedApp.isDebuggable) {
			v1 = hr * 60;  // minutes
			dt = v1 + min;
			m = dt * 60 * 1000;
		} else {
			v1 = hr * 60;  // minutes
			v2 = (min + 2) / 5 * 5;  // nearest multiple of 5
			dt = (v1 + v2);
			m = dt * 60 * 1000;
		}

		Prefs.setRefreshInterval(intervalKey, m);
		updateSummary(intervalKey);
	};

	/**
	 * What is entered in the Briroto pane is stored in the sharing profile, which the manager then
	 * applies: the phone number that a request needs, the nickname that the messages name.
	 */
	public Preference.OnPreferenceChangeListener profileListener = (preference, value) -> {
		// The changed key is written into the stored profile before it is saved and applied;
		// returning true lets the preference keep the new text.
		Dictionary gProfile = (Dictionary) Prefs.getJsonValue("gProfile");
		gProfile.put(preference.getKey(), value);
		Prefs.setJsonValue("gProfile", gProfile);
		BrirotoManager.getInstance().applyProfile(gProfile);
		return true;
	};

}
