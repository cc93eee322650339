package app.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welriria.app.BrirotoManager;
import com.welriria.app.TappedApp;

import app.drawable.StringIds;
import app.sync.ConsentManager;
import app.sync.HistoryManager;
import app.sync.Session2;
import app.sync.Ticket;
import app.data.AppUtils;
import app.data.Prefs;
import app.resources2.TimePickerFragment;

import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;

import java.io.File;

/**
 * View controller for the Briroto screen.
 *
 * The first section is a menu read from BrirotoParameters (send or request
 * a Briroto, view or join a group). The second section lists the active
 * Briroto tickets and their current state (time left, number of viewers).
 * Ticket and group changes come to us as local broadcast messages.
 */
public class BrirotoListFragment extends TableFragment {
	static {
		String mainItems[] = {
			"Send a Briroto",
			"Request a Briroto",
			"View a Group",
			"Join a Group",
		};
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so ticket and group changes are only
	 * picked up while this screen is in front.
	 */
	public BroadcastReceiver brirotoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( BrirotoManager.groupsChangedAction.equals(action)
					|| BrirotoManager.groupMemberChangedAction.equals(action)
					|| BrirotoManager.ticketChangedAction.equals(action) ) {
				// All three change actions rebuild the whole ticket list rather than a single row.
				refreshTickets();
			} else if( action.equals(BrirotoManager.groupInvalidAction) ) {
				AppUtils.showAlert(host, 0, "Invalid Group", "The group does not exist");
			}
		}
	};
	
	public ObjectArray tickets;
	public ObjectArray sections;
	public boolean isRequest;
	public IntentFilter brirotoFilter;
	public String selectedTicketId;
	public AlertDialog actionDialog;
	
	// use the recipient name if available, otherwise the address;
	// group invites (type 7) get "(group)" stuck on the end
	public final String inviteName(Dictionary invite) {
		String name;
		// The invite must carry brirotoInviteType as a number, or this cast fails.
		int type = (int) ((NumberValue) invite.map.get("brirotoInviteType")).value;
		if (type == 7) {
			name = String.format("%s (group)", invite.getString("brirotoInviteAddress"));
		} else {
			name = invite.getString("brirotoInviteRecipient");
			// An empty recipient counts as missing; onActivityResult stores "" for contacts
			// without a name, and those land here.
			if (name == null || name.length() == 0) {
				name = invite.getString("brirotoInviteAddress");
			}
		}
		return name;
	}
	
	// fill in the list of active glympses
	public void refreshTickets() {
		tickets = BrirotoManager.getInstance().getTickets();
		dataUpdated();
	}
	
	// Every row on this screen has the same cell type: main menu buttons and
	// Briroto info. We just separate the two with the section.
	public class TicketViewHolder extends SubtitleCell {
		/**
		 * Section 0 rows come from the plist menu entries; section 1 rows index into tickets.
		 */
		@Override public void bind(IndexPath path) {
			if( path.section == 0 ) {
				Dictionary d = (Dictionary) ((ObjectArray) sections.get(0)).get(path.row);
				label.setText(d.getString("name"));
				detail.setText(d.getString("subtitle"));
			}
			else {
				Dictionary ticket = (Dictionary) tickets.get(path.row);
				ObjectArray invites = (ObjectArray) ticket.map.get("brirotoTicketInvites");
				
				// several invites on one ticket get a generic heading
				if( invites.size() > 1 ) {
					label.setText("Invited Viewers");
					detail.setText(null);
				} else {
					Dictionary invite = (Dictionary) invites.get(0);
					int views = (int) ((NumberValue) invite.map.get("brirotoInviteViewers")).value;
					int minutes = -1;
					String desc = "";
					
					// error trumps all other status
					int status = (int) ((NumberValue) invite.map.get("brirotoInviteState")).value;
					if( status == 8 ) {
						desc += "Failed to send.";
					} else {
						minutes = BrirotoManager.getInstance().minutesRemaining((NumberValue) ticket.map.get("brirotoTicketExpires"));
						// From here status holds the ticket state, not the invite state read
						// above.
						status = (int) ((NumberValue) ticket.map.get("brirotoTicketState")).value;
						
						// if it is not running any more, just say it occurred
						if( (status&0x40) != 0 ) {
							// The same minutes value is formatted for both the "ago" and the
							// "left" wording.
							desc += String.format("Expired %s ago.",
									BrirotoManager.getInstance().formatMinutes(minutes));
						} else {
							desc += String.format("%s left.",
									BrirotoManager.getInstance().formatMinutes(minutes));
						}
						
						// if views exist adorn it with a suffix showing
						// last viewing
						if( (status&0x10) != 0 ) {
							// The viewer suffix needs both the 0x10 ticket bit and at least one
							// viewer.
							if( views > 0 ) {
								// minutes is reused here and now holds the time since the last
								// view, not the ticket's time.
								minutes = BrirotoManager.getInstance().minutesRemaining((NumberValue) invite.map.get("brirotoInviteLastViewed"));
								desc += String.format(" %d viewers (last %s ago).", views,
										BrirotoManager.getInstance().formatMinutes(minutes));
							}
						}
					}
					label.setText(inviteName(invite));
					detail.setText(desc);
				}
			}
		}
	}
	
	@Override
	public int numberOfSections() {
		// The ticket section exists only while at least one ticket does, so an emptied list drops
		// its header too.
		if( tickets.size() > 0 ) return 2; else return 1;
	}
	@Override
	public int numberOfRowsInSection(int section) {
		// Four fixed rows, matching the four cases in tappedAt; the plist's first section must
		// hold at least four entries.
		if( section == 0 ) return 4; else return tickets.size();
	}
	@Override
	public String titleForHeaderInSection(int section) {
		if( section == 0 ) return null;
		return "Individuals and Groups Who Can Follow Me";
	}
	
	@Override public String titleForFooterInSection(int section) {
		if (section == 0)
			return "Joining a group as its first member creates it";
		return null;
	}
	
	@Override public CellHolder holderForType(int type) {
		return new TicketViewHolder();
	}
	@Override public int viewTypeAt(IndexPath path) {
		// The view type is just the section, and holderForType builds the same holder for both.
		return path.section;
	}
	
	@Override public void tappedAt(IndexPath path) {
		if( path.section == 0 ) {
			switch( path.row ) {
			case 0:
				// pick a contact to send a Briroto to; the choice comes
				// back in onActivityResult
				isRequest = false;
				// Permission 125 is checked only on devices with telephony; 123 is always
				// required.
				if (host.checkPermission(123) &&
						(TappedApp.isNoTelephony || host.checkPermission(125))) {
					RecipientPickerFragment chooser = RecipientPickerFragment.newInstance(false);
					// Request code 2 is what onActivityResult treats as a picked contact.
					chooser.setTargetFragment(this, 2);
					BrirotoManager.shareFragment = this;
					host.showFragmentWithTitle(chooser, "brirotoRecipient");
				}
				break;
				 
			case 1:
				// a request needs text messaging, a phone number and
				// the phone permission
				if (TappedApp.isNoTelephony || (BrirotoManager.getInstance().phone == null || BrirotoManager.getInstance().phone.length() <= 0) || !host.checkPermission(125)) {
					// Without telephony the message names text messaging; otherwise the cause is a
					// missing phone number or permission.
					AppUtils.showAlert(host, 0, "Cannot Send Request", TappedApp.isNoTelephony ? "Sending a request requires text messaging" : "Please go to Briroto Settings to set a phone number.");
					break;
				}
				// same thing, but we use a flag which matters when they
				// choose the contact.
				isRequest = true;
				RecipientPickerFragment chooser2 = RecipientPickerFragment.newInstance(isRequest);
				chooser2.setTargetFragment(this, 2);
				BrirotoManager.shareFragment = this;
				host.showFragmentWithTitle(chooser2, "brirotoRecipient");
				break;
				
			case 2: // view a group
				GroupNameDialogFragment.newInstance("View a Group", "view").show(host.getSupportFragmentManager(), "brirotoGroup");
				break;
				
			case 3: // join a group
				if (host.checkPermission(123)) {
					GroupNameDialogFragment.newInstance("Join a Group", "join").show(host.getSupportFragmentManager(), "brirotoGroup");
				}
				break;
			}
		}
		else {
			try {
				// actionDialog is null before the first tap and after an action has run; the catch
				// absorbs that too, so at most one action window stays open.
				actionDialog.dismiss();
			} catch (final Exception ignore) {
			}
			// A tap on an existing Briroto pops up an action window titled
			// with who we are sharing with.
			String[] actions;
			final AlertDialog.Builder builder = new AlertDialog.Builder(host);
			Dictionary ticket = (Dictionary) tickets.get(path.row);
			final ObjectArray ticketInvites = (ObjectArray) ticket.map.get("brirotoTicketInvites");
			final Dictionary ticketInvite0 = (Dictionary) ticketInvites.get(0);
			final String ticketId = ticket.getString("brirotoTicketID");

			// show different options for messages in different states
			if ((int) ((NumberValue) ticket.map.get("brirotoTicketState")).value == 64 || (int) ((NumberValue) ticketInvite0.map.get("brirotoInviteState")).value == 8) {
				// a stopped or failed Briroto can only be sent again
				final String[] resendActions = {"Resend Briroto"};
				// A single-entry array tells BrirotoActionListener to resend, so this must stay
				// the only one-element list. Here the whole ticket state must equal 64, unlike the
				// 0x40 bit test in bind.
				actions = resendActions;
			}
			else {
				final String[] regularActions = {"Extend Briroto", "Expire Briroto"};
				// The listener maps item 0 to extend and any other item to expire, so this order
				// matters.
				actions = regularActions;
			}
			String groupName = inviteName(ticketInvite0);
			builder.setTitle(groupName);
			BrirotoActionListener listener = new BrirotoActionListener(this, actions, ticketId);
			builder.setItems(actions, listener);
			actionDialog = builder.create();
			actionDialog.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		brirotoFilter = new IntentFilter(BrirotoManager.groupsChangedAction);
		brirotoFilter.addAction(BrirotoManager.groupMemberChangedAction);
		brirotoFilter.addAction(BrirotoManager.ticketChangedAction);
		brirotoFilter.addAction(BrirotoManager.groupInvalidAction);
		// bind reads the first element of this array for the menu rows.
		sections = (ObjectArray) ((Dictionary) AppUtils.loadPlist((File)null, "BrirotoParameters")).map.get("sections");
		// Loaded once here; later changes arrive through brirotoReceiver.
		tickets = BrirotoManager.getInstance().getTickets();
		isGrouped = true;
		footersEnabled(true);
	}
	
	// A long press on an active Briroto row pops up a context menu
	// that allows you to remove your Briroto from view.
	// We remember the ticket ID so that onContextItemSelected
	// can dig it out again.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Rows carry their CellHolder in the view tag; menu rows and unbound rows get no context
		// menu.
		CellHolder holder = (CellHolder)v.getTag();
		final IndexPath path = holder.indexPath();
		if( path == null || path.section != 1 ) return;
		
		Dictionary ticket = (Dictionary) tickets.get(path.row);
		ObjectArray invites = (ObjectArray) ticket.map.get("brirotoTicketInvites");
		Dictionary invite = (Dictionary) invites.get(0);
		// Kept in a field because the MenuItem carries no row; onContextItemSelected reads it
		// back.
		selectedTicketId = ticket.getString("brirotoTicketID");
		menu.setHeaderTitle("Remove Briroto");
		// Item id -99 is the key onContextItemSelected matches.
		menu.add(0, -99, 0, String.format("Become invisible to %s.", inviteName(invite)));
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		if( item.getItemId() == -99 ) {
			final BrirotoManager mgr = BrirotoManager.getInstance();
			// If the ticket is no longer known, the item is still consumed but nothing happens.
			final Ticket ticket = (Ticket) ((Session2) mgr.briroto).getHistoryManager().getTicketById(selectedTicketId);
			if( ticket != null ) {
				// A zero-length start is the engine's expiry.
				ticket.start();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TappedApp.localBroadcastManager.unregisterReceiver(brirotoReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		TappedApp.localBroadcastManager.registerReceiver(brirotoReceiver, brirotoFilter);
		// Sharing waits for the user's consent: agreeing records it, declining returns to the map.
		ConsentManager consent = ((Session2) BrirotoManager.getInstance().briroto).getConsentManager();
		if (!consent.hasConsent()) {
			new AlertDialog.Builder(host).setMessage(StringIds.briroto_gdpr_message).setCancelable(false)
					.setPositiveButton(StringIds.briroto_gdpr_accept, new SubjectConfirmListener(consent))
					.setNegativeButton("Decline", new MapDialogClickListener(BrirotoManager.getInstance().briroto, consent, host)).show();
		}
	}
	
	// The share's length is set on the timer dial; confirming it sends the share to the picked
	// contact and keeps the length in the profile as the next default.
	public void showTimer(final Dictionary recipientInfo) {
		TimePickerFragment timer = new TimePickerFragment();
		timer.durationMode = BrirotoManager.getInstance().duration * 1000;
		timer.dismissOnConfirm = true;
		timer.confirmListener = new TimePickerFragment.ConfirmListener() {
			@Override public void onConfirm(TimePickerFragment picker) {
				BrirotoManager manager = BrirotoManager.getInstance();
				manager.duration = picker.duration / 1000;
				Dictionary gProfile = (Dictionary) Prefs.getJsonValue("gProfile");
				gProfile.put("brirotoDuration", Integer.valueOf(manager.duration));
				Prefs.setJsonValue("gProfile", gProfile);
				manager.resendInvite(recipientInfo);
			}
		};
		timer.show(host.getSupportFragmentManager(), "brirotoTimer");
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { // data.getData() = contact to send Briroto to
		if (requestCode != 2) {
			// Codes 10 and 20 release the manager; any other code besides 2 is ignored.
			if (requestCode == 10 || requestCode == 20) {
				BrirotoManager.getInstance().refresh();
			}
			return;
		}
		// A cancelled pick sends nothing.
		if (resultCode != Activity.RESULT_OK) return;
		
		Cursor people = null;
		try {
			final boolean skip_all = TappedApp.isNoTelephony;
			
			people = host.getContentResolver().query(data.getData(), new String[]{
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER
			},null,null,null);
			
			int phoneColumn = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int nameColumn = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			
			people.moveToFirst();
			
			// build the recipient and hand it to the manager, either
			// as a Briroto to send or as a request
			String address = people.getString(phoneColumn);
			String recipient = people.getString(nameColumn);
			// Separators are stripped only when telephony exists, e.g. "(555) 123-4567" becomes
			// "5551234567"; otherwise the address is passed on as entered.
			String addr = skip_all?address:PhoneNumberUtils.stripSeparators(address);
			final Dictionary recipientInfo = new Dictionary();
			recipientInfo.put("brirotoInviteRecipient", recipient==null?"":recipient);
			recipientInfo.put("brirotoInviteAddress", addr);
			// isRequest was set by the menu tap that opened the picker; false goes to
			// resendInvite, true to inviteUser.
			if (!isRequest) {
				showTimer(recipientInfo);
			} else {
				BrirotoManager.getInstance().inviteUser(recipientInfo);
			}
		} catch (final Exception e) {
			// Any failure, such as an empty cursor or a missing column, is only logged; nothing is
			// sent and the cursor is still closed.
			e.printStackTrace();
		} finally {
			if (people != null) {
				people.close();
			}
		}
	}
	
}
