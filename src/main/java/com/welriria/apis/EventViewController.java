package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.data.EventLoader;
import app.detail.EventDetailFragment;
import app.detail.TableFragment;

import app.plist.Dictionary;
import app.plist.ObjectArray;

/**
 * EventViewController is derived from the table view controller and displays the loaded event groups. 
 *
 */
public class EventViewController extends TableFragment {

	/** Our local broadcast intent filter */
	public IntentFilter filter;

	/** Our default responder to an "events updated" local broadcast. @see EventLoader */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			// Each matching broadcast simply reloads the table from the loader's current event
			// groups.
			if (EventLoader.eventsUpdatedAction.equals(action))
				dataUpdated();
		}
	};

	/** Create a new event view controller. The passed dictionary is not used. */
	public static EventViewController newInstance (final Dictionary props) {
		// No arguments are set, so args.getString("pageTitle") style lookups find nothing here.
		return new EventViewController();
	}

	/** Returns the dictionary associated with the tapped section/row, taken from the "events" array of the
	 * matching event group.
	 */
	@SuppressWarnings("unchecked")
	public Dictionary dictionaryForSectionRow (IndexPath path) {
		// Sections and rows are read from EventLoader's eventGroups on every call, so counts and
		// bound rows follow whatever the loader currently holds.
		Dictionary section = (Dictionary)EventLoader.getInstance().eventGroups.get(path.section);
		ObjectArray rows = (ObjectArray)section.map.get("events");
		return (Dictionary)rows.get(path.row);
	}

	/** Since we have only one kind of View, always return the event row holder. */
	@Override
	public CellHolder holderForType (int viewType) { return new EventRowHolder(); }

	@SuppressWarnings("unchecked")
	@Override
	public int numberOfRowsInSection (int section) {
		ObjectArray obj = (ObjectArray) ((Dictionary) EventLoader.getInstance().eventGroups.items.get(section)).map.get("events");
		return obj.size();
	}

	@Override
	public int numberOfSections () {
		return EventLoader.getInstance().eventGroups.size();
		
	}
	
	/** Configure the filter used by our local broadcast manager, and configure our table view from 
	 * the loaded event data.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter = new IntentFilter(EventLoader.eventsUpdatedAction);
		// The table is configured from the loader's eventData as it stands at creation; later
		// updates arrive through receiver or onResume.
		configureFromDictionary(EventLoader.getInstance().eventData);
	}

	/** Our Fragment has paused, turn off the spinner. */
	@Override
	public void onPause () {
		super.onPause();
		// Clears the spinner so it is not left showing if a refresh started in onResume has not
		// finished.
		TappedApp.toggleSpinner(null);
	}

	/** Our Fragment is resuming, refresh our events and display a spinner if a refresh was started. */
	@Override
	public void onResume () {
		super.onResume();
		// A true result means a refresh was started. The spinner shows and the reload waits for
		// the events-updated broadcast; otherwise the table reloads now from current data.
		if (EventLoader.getInstance().refreshEvents(host, false))
			TappedApp.toggleSpinner("");
		else
			dataUpdated();
	}

	/** Listen for "events updated" broadcast @see receiver doc. */
	@Override
	public void onStart () {
		super.onStart();
		TappedApp.trackScreen("Events", null, null);
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
	}

	/** Similarly, stop listening. */
	@Override
	public void onStop () {
		super.onStop();
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	/** Handles the user tapping at a row's indexPath. Figure out what row it was and ask whoever is hosting
	 * us to show the detail subfragment for it.
	 */
	@Override
	public void tappedAt (IndexPath path) {
		Dictionary digest = (Dictionary)EventLoader.getInstance().eventData.map.get("eventDigest");
		// When a digest exists, any row in section 0 opens the digest link, so section 0 rows are
		// never looked up as events.
		if (digest != null && path.section == 0) {
			// the event digest overrides ordinary event handling:
			// tapping the event digest opens the link url associated with the digest
			host.showFragment(WebViewController.newInstance(digest.getString("url"), digest.getString("title")));		
		} else {
			// otherwise, it's ordinary event, either show the event's description text or the event detail fragment
			Dictionary event = dictionaryForSectionRow(path);
			// Any one of link, detail or image sends the event to the detail fragment; an event
			// with none shows only its description text.
			if (event.map.get("eventLink") != null || event.map.get("eventDetail") != null || event.map.get("eventImage") != null) {
				TableFragment detailFragment = new EventDetailFragment();
				detailFragment.args.putString("pageTitle", event.getString("eventDisplayDate"));
				// The event dictionary travels to the detail fragment as bytes in its arguments.
				detailFragment.args.putByteArray("dictionary", AppUtils.toBytes(event));
				host.showFragment(detailFragment);
			} else
				host.showFragment(WebViewController.newInstanceWithString(event.getString("eventDescription"), event.getString("eventTitle")));
		}
	}

	/** Get the header for our groups from the eventGroups array: the "section" keyed entry of the group. */
	@Override
	public String titleForHeaderInSection (int section) {
		Dictionary eventSection = (Dictionary)EventLoader.getInstance().eventGroups.items.get(section);
		return eventSection.getString("section");
	}
	
	/** Implementation of the event row holder. */
	public class EventRowHolder extends SubtitleCell {
		
		/** The event row has no accessory; it shows the display date and the event title. */
		@Override
		public void bind (IndexPath path) {
			Dictionary event = dictionaryForSectionRow(path);
			label.setText(event.getString("eventDisplayDate"));
			detail.setText(event.getString("eventTitle"));
		}
	}
}
