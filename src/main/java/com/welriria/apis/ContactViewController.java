package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.data.ContactsManager;
import app.detail.ContactDetailFragment;
import app.detail.TableFragment;
import app.drawable.Ids;
import app.drawable.Menus;

import app.plist.Dictionary;
import app.plist.ObjectArray;
import app.plist.Value;

import java.util.ArrayList;

/**
 * ContactViewController is a table view-based controller for displaying lists of contacts.
 *
 */
public class ContactViewController extends TableFragment {

		public Dictionary masterDictionary;			/** Our dictionary representing our source (e.g. a .plist file) */
		public ArrayList<String> masterKeys;		/** The just the keys from the dictionary, made into an ArrayList for fast lookup */
		public ObjectArray sections;					/** Our data source, so to speak; the dictionaries obtained from our master, preloaded into sections */
		public boolean hideEmergencyButton;			/** A hack for the Emergency table: disable the nav Emergency Button */
		public boolean accessoryImage;					/** Flag read from the master dictionary's "accessoryImage" entry */
		public boolean usingImages;					/** Use the image cell instead of the normal disclosure cell */
		public IntentFilter filter;					/** Our local broadcast intent filter */

		/** Create a new contact view controller. Do our usual setting of the arguments Bundle after creating the Fragment. */
		public static ContactViewController newInstance (final Dictionary props) {
			// Only "propertyList" is carried into args. If it is null, onCreate sees a null plist
			// and leaves the emergency button enabled.
			ContactViewController viewController = new ContactViewController();
			viewController.args.putString("propertyList", props.getString("propertyList"));
			return viewController;
		}

		/** Our default responder to the local broadcast that our contacts and tags have been updated.
		 * If we see it, rebuild the contact groups from the tags.
		 */
		public BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				final String action = intent.getAction();
				// Only the contacts-updated action is acted on. Any other action reaching this
				// receiver is ignored.
				if (ContactsManager.CONTACTS_UPDATED_ACTION.equals(action)) {
					ObjectArray tag = (ObjectArray)masterDictionary.map.get("tags");

					// build new contactGroups array based on current tagged contacts
					ObjectArray contactGroups = ContactsManager.getInstance().buildSections(tag);
					// A null result leaves the previous contactGroups entry in place rather than
					// clearing it.
					if (contactGroups != null)
						masterDictionary.put("contactGroups", contactGroups);
					// The table shows the rebuilt groups, narrowed to one group as in onCreate.
					ObjectArray fullSections = (ObjectArray) masterDictionary.map.get("contactGroups");
					if (args.getInt("sectionIndex", -1) >= 0)
						sections.items.set(0, fullSections.get(args.getInt("sectionIndex")));
					else
						sections = fullSections;
					dataUpdated();
				}
			}
		};

		/** Gets the dictionary associated with the passed index path in section, row form, from the section's "list" array. */
		public Dictionary dictionaryForSectionRow (IndexPath path) {
			// Both indexes must be in range: section within the possibly single-group sections
			// array, row within that group's "list" array.
			Dictionary section = (Dictionary)sections.get(path.section);
			ObjectArray rows = (ObjectArray)section.map.get("list");
			return (Dictionary)rows.get(path.row);
		}

		@Override
		public CellHolder holderForType (int viewType) {
			// viewType is ignored. The usingImages flag set in onCreate picks one cell kind for
			// every row in the table.
			if (usingImages)
				return new ImageRowHolder();
			else
				return new DisclosureRowHolder();
		}

		@Override
		public int numberOfRowsInSection (int section) {
			// Every section must carry a "list" array; its size is the row count.
			ObjectArray obj = (ObjectArray) ((Dictionary) sections.items.get(section)).map.get("list");
			return obj.size();
		}

		@Override
		public int numberOfSections () {
			return sections.size();
		}

		@Override
		public void onCreate (Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final String plist = args.getString("propertyList");

			// (1) load the master dictionary
			masterDictionary = ContactsManager.getInstance().loadContacts(plist);

			// (2) the master keys array from our master dictionary
			masterKeys = new ArrayList<String>();
			// The "keys" array must be present. Its strings are handed to the detail fragment and
			// to the dial and SMS helpers.
			ObjectArray localKeys = (ObjectArray)masterDictionary.map.get("keys");
			for (Value key : localKeys.items)
				masterKeys.add(key.toString());

			// (3) if we were defined by a property list, turn off the emergency button,
			hideEmergencyButton = plist != null;
			// ...then read the accessory image flag,
			accessoryImage = masterDictionary.getBoolean("accessoryImage");
			// ...then figure out if we're going to use the image cell.
			usingImages = masterDictionary.getBoolean("usingImages");
			// Image cells are drawn without separators.
			if (usingImages)
				showSeparator = false;

			// (4) build our sections array based on what we've loaded, then use the specified section index to pick a single group
			ObjectArray fullSections = (ObjectArray) masterDictionary.map.get("contactGroups");
			// The default of -1 shows every group. A non-negative sectionIndex narrows the table
			// to that one group, which must exist in contactGroups.
			final int sectionIndex = args.getInt("sectionIndex", -1);
			if (sectionIndex >= 0) {
				sections = new ObjectArray(1);
				sections.items.add(fullSections.get(args.getInt("sectionIndex")));
			} else {
				sections = fullSections;
			}

			// (5) the filter for the contacts updated broadcast
			filter = new IntentFilter();
			// The filter holds only the action that receiver checks for.
			filter.addAction(ContactsManager.CONTACTS_UPDATED_ACTION);
		}

		@Override
		public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
			// The menu is cleared and rebuilt only on the home screen. The emergency item also
			// needs telephony, a found emergency contact and no property list argument.
			if (host.isHomeScreen()) {
				menu.clear();
				if (!hideEmergencyButton && !TappedApp.isNoTelephony && ContactsManager.getInstance().findEmergencyContact() != null) {
					inflater.inflate(Menus.emergency_main, menu);
					host.tintMenuIcons(menu, Ids.menu_emergency);
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected (MenuItem item) {
			if (item.getItemId() == Ids.menu_emergency) 
				host.showContactDialog();
			// Returns true for every item, not only the emergency one.
			return true;
		}

		/** Listen for "contacts and tags got worked on" broadcast @see receiver doc and the ContactsManager.loadContacts doc. */
		@Override
		public void onStart () {
			super.onStart();
			// filter is built in onCreate, which the fragment lifecycle runs before onStart.
			TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
			TappedApp.trackScreen(args.getString("pageTitle"), null, null);
		}

		/** Similarly, stop listening. */
		@Override
		public void onStop () {
			super.onStop();
			TappedApp.localBroadcastManager.unregisterReceiver(receiver);
		}

		@Override
		public void tappedAccessoryAt (IndexPath path) {
			// The accessory always opens the detail fragment, even when a row tap would dial or
			// text.
			ObjectArray data = new ObjectArray(1);
			Dictionary element = dictionaryForSectionRow(path);
			data.items.add(element);
			host.showFragmentWithTitle(ContactDetailFragment.newInstance(data, masterKeys, Boolean.FALSE), "Details");
		}

		/** Handles the user tapping at a row's indexPath. Figure out what type of
		 * contact it is and take action. If not telephony or if the suppressNumber
		 * key is present, show the detail fragment.
		 */
		@Override
		public void tappedAt (final IndexPath path) {
			Dictionary element = dictionaryForSectionRow(path);

			// if we shouldn't be dialing numbers, just show the element in the detail fragment and leave
			if (TappedApp.isNoTelephony || masterDictionary.getBoolean("suppressNumber")) {
				ObjectArray data = new ObjectArray(1);
				data.items.add(element);
				host.showFragmentWithTitle(ContactDetailFragment.newInstance(data, masterKeys, Boolean.FALSE), "Details");
			} else {
				// for everything else, check for a phone number, then an sms number
				final String phone = element.getString("number");
				// A number takes precedence over an sms number. An element with neither does
				// nothing when tapped.
				if (phone != null) {
					AppUtils.dial(host, null, false, element, masterKeys);
				} else {
					final String sms = element.getString("sms");
					if (sms != null)
						AppUtils.sendSms(host, null, false, element, masterKeys);
				}
			}
		}

		/** Print the group's descriptive title in its belonging section in the table view. */
		@Override
		public String titleForHeaderInSection (int section) {
			Dictionary sect = (Dictionary)sections.items.get(section);
			return sect.getString("section");
		}

		/** Implementation of the image row holder that shows the row's base image. */
		public class ImageRowHolder extends ImageCell {
			@Override
			public void bind (IndexPath path) {
				Dictionary element = dictionaryForSectionRow(path);
				cellImage.setImageResource(TappedApp.getDrawableId(element.getString("baseImage")));
				itemView.setEnabled(true);
			}
		}

		/** Implementation of the disclosure row holder that shows the contact's name and, unless numbers are suppressed, a disclosure image. */
		public class DisclosureRowHolder extends SimpleCell {
			@Override
			public void bind (IndexPath path) {
				Dictionary element = dictionaryForSectionRow(path);
				label.setText(AppUtils.orEmpty(element.getString("name")));
				// The disclosure image appears under the same condition in which a row tap dials
				// or texts rather than opening details.
				if (!masterDictionary.getBoolean("suppressNumber") && !TappedApp.isNoTelephony) {
					accessoryImage.setImageBitmap(ContactViewController.this.moreImage);
					accessoryImage.setColorFilter(ContactViewController.this.moreColor);
				}
			}
		}

}
