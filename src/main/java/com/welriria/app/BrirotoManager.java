/*
 * Connects one tracking session to the app. start() builds the session from the resort's "briroto"
 * settings and registers for its events. onEvent turns those events into listener changes and
 * local note broadcasts. applyProfile loads the stored "gProfile" values, and the duration, update
 * mode and message text it sets are used later when tickets and invites are built. sendInvites
 * launches an SMS or email activity from shareFragment and reports the outcome to each invite.
 * getInstance creates the shared instance lazily, and a stopGroups event unregisters the receivers
 * and clears the session.
 */
package com.welriria.app;

import app.plist.Dictionary;
import app.plist.ObjectArray;
import app.plist.NumberValue;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.AppUtils;
import app.data.LocationTracker;
import app.data.Prefs;
import app.detail.SettingsFragment;
import app.map.GeoPoint;
import common.app.tracking.MapLocationListener;
import app.core.Assignment;
import app.core.Event;
import app.core.EventSource;
import app.core.Invite;
import app.core.Member;
import app.core.SortableItem;
import app.core.Ticket;
import app.location.api.RuleFilter;
import app.device.BitmapEncoder;
import app.device.ContextHolder;
import app.device.SortableVector;
import app.device.StringUtils;
import app.shared.Helpers;
import app.sync.AppConfig;
import app.sync.BatchSyncManager;
import app.sync.BatteryManager;
import app.sync.CardContainer;
import app.sync.CreateRequest;
import app.sync.DistanceCalculator;
import app.sync.ExpiringRecord;
import app.sync.GroupManager;
import app.sync.ImageRequest;
import app.sync.JsonValue;
import app.sync.Session2;
import app.sync.ShareTarget;
import app.sync.TicketAppendRequest;
import app.sync.TicketProtocol;
import app.sync.TicketSync;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Bridges one session to the app. It registers itself as the session's listener in start(), turns
 * session events into local broadcasts and keeps userList for the map client. Most methods cast
 * briroto without a null check, so they need start() to have run and stopGroups not to have
 * cleared it.
 */
public class BrirotoManager implements Event {
	/**
	 * Actions for the local note broadcasts sent from onEvent. The package-name prefix keeps them
	 * apart from other apps' actions.
	 */
	public static final String	syncedAction = TappedApp.packageName + ".GSynced";
	public static final String	groupsChangedAction = TappedApp.packageName + ".GGroupsChanged";
	public static final String	groupInvalidAction = TappedApp.packageName + ".GGroupInvalid";
	public static final String	groupMemberChangedAction = TappedApp.packageName + ".GGroupMemberChanged";
	public static final String	ticketChangedAction = TappedApp.packageName + ".GTicketChanged";
	/**
	 * Unlike the other actions, this one is registered on the application context in start(), not
	 * on the local broadcast manager.
	 */
	public static final String smsSentAction = TappedApp.packageName + ".SMSSent";

	/**
	 * sendInvites launches its activity from this fragment and then sets it back to null, so a
	 * caller must set it again before each send.
	 */
	public static Fragment shareFragment = null;
	public static BrirotoManager instance = null;
	/**
	 * Read when the class is loaded, so the resort's "briroto" dictionary must already exist at
	 * that point or the cast and lookup fail.
	 */
	public static String productionKey = ((Dictionary) TappedApp.resort.resortData.map.get("briroto")).getString("androidProduction");

	static {
		// Seeds a default profile only when none is stored: a duration of 4*60*60 = 14400 seconds
		// and update mode 1. An existing profile is left unchanged, and applyProfile later depends
		// on both keys being present.
		Dictionary gProfile = (Dictionary) Prefs.getJsonValue("gProfile");
		if (null == gProfile) {
			gProfile = new Dictionary();
			gProfile.put("brirotoDuration", Integer.valueOf(4 * 60 * 60));  // expiration length in seconds
			gProfile.put("brirotoUpdateMode", Integer.valueOf(1));
			Prefs.setJsonValue("gProfile", gProfile);
		}
	}

	/**
	 * Server host that start() uses when the resort data has no "server" key.
	 */
	private static final String baseURL = "api.briroto.com";
	public String nickname;
	public String phone;
	public MapLocationListener client;
	/**
	 * Ticket length in seconds, from the profile. Every ticket builder here multiplies it by 1000
	 * to get milliseconds.
	 */
	public int duration;
	/**
	 * 0 means always share. Any other value, including the -1 that start() sets, makes refresh
	 * follow the LocationTracker logging bit.
	 */
	public int updateMode;
	public String trackingMessage;
	public String shareMessage;
	public boolean started;
	/**
	 * resultReceiver casts this to ShareTarget and completes it when an SMS result arrives, so it
	 * must hold an invite before such a broadcast.
	 */
	public Invite pendingRequest;
	public EventSource briroto = null;
	public final Handler handler;
	/**
	 * Each record holds the keys brirotoUser, brirotoUserID and brirotoNickname, plus the location
	 * keys that updateUserLocation adds. The whole list is handed to client.userLocation.
	 */
	public ArrayList<HashMap> userList;
	public BroadcastReceiver resultReceiver;

	/**
	 * Flag masks tested in onEvent. Their meaning depends on the event code, and some overlap, so
	 * the order of the else-if checks decides the branch. For code 1 with flags 0x1000, the
	 * ticketDeltas test (0xf8000) fails and the groupDeltas test (0x7900) matches, which leads to
	 * the memberAccepted branch.
	 */
	private static final int updateSettings = 0x20;
	private static final int startGroups = 0x40;
	private static final int stopGroups = 0x80;
	private static final int userAdded = 0x100000;
	private static final int ticketReady = 0x200000;
	private static final int ticketDeltas = 0xf8000;
	private static final int ticketWatched = 0x8000; // only used with ticketDeltas
	private static final int ticketExpired = 0x10000; // only used with ticketDeltas
	private static final int groupDeltas = 0x7900;
	private static final int groupCreated = 0x100; // only used with groupDeltas
	private static final int memberChanges = 0x1f000;
	private static final int memberAdded = 0x800; // only used with groupDeltas
	private static final int memberAccepted = 0x1000;
	/**
	 * Broad mask, tested only after every more specific code 4 check has failed.
	 */
	private static final int ticketSync = 0x531f7fa;
	private static final int memberChange = 0x20000;

	/**
	 * Handler() binds to the current thread's Looper, so the constructor must run on a thread that
	 * has one, normally the main thread.
	 */
	public BrirotoManager() {
		// two extra handlers are created but not kept
		new Handler();
		new Handler();
		handler = new Handler();
		userList = new ArrayList<HashMap>(10);
		// One receiver serves three actions. start() registers it twice: on the local manager for
		// the settings and logging actions, and on the app context for SMS results.
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// track the change of the preference settings
				if (SettingsFragment.settingsChangedAction.equals(intent.getAction())) {
					// Goes through getInstance, which is this same object once instance has been
					// assigned.
					getInstance().applyLogSettings();

				} else if (LocationTracker.ACTION_LOGGING_CHANGED.equals(intent.getAction())) {
					refresh();

				} else if (smsSentAction.equals(intent.getAction())) {
					// A "request" extra selects the request wording. For example, an extra with
					// RESULT_OK gives "Briroto Requested via SMS", and no extra with a failure
					// code gives "Failed to Send Briroto".
					String request = intent.getStringExtra("request");
					boolean send = (null != request);
					boolean critical = (Activity.RESULT_OK == getResultCode());
					String message = null;
					if (critical) {
						message = send ? "Briroto Requested via SMS" : "Briroto Sent via SMS";
					} else {
						message = send ? "Failed to Send Request" : "Failed to Send Briroto";
					}
					// After the toast, the pending invite is completed with the same success flag.
					Toast.makeText(TappedApp.appContext, message, Toast.LENGTH_SHORT).show();
					((ShareTarget)pendingRequest).complete(critical);
				}
			}
		};
	}

	/**
	 * The first call also starts the session with the application context. Later calls return the
	 * same object without starting it again.
	 */
	public static BrirotoManager getInstance() {
		if (instance == null) {
			instance = new BrirotoManager();
			instance.start(TappedApp.appContext);
		}
	
		return instance;
	}

	/**
	 * Does nothing without a session. A nonzero activeChange result counts as started.
	 */
	public void startTracking(boolean useCount) {
		EventSource session = this.briroto;
		if (null != session) {
			started = (((Session2)session).activeChange(useCount) != 0);
	
			// Clears any delayed refresh still queued, so repeated calls leave at most one
			// pending.
			handler.removeCallbacksAndMessages(null);
			if (!started) {
				// not started yet: refresh again after a delay
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				}, 4000L);
	
			} else {
				refresh();
			}
		}
	}
	
	/**
	 * Sharing turns off only when share is false and tracking has not started. With share false
	 * and started true, sharing stays on.
	 */
	public void setSharingEnabled(boolean share) {
		AppConfig service = ((Session2)briroto).config;
		if (!share && !started) {
			service.setShareLocation(false);

		} else {
			service.setShareLocation(true);
		}
	}
	
	/**
	 * Builds the text from the absolute value. Minutes are shown only when there are no whole
	 * days. For example, 90 gives "1 hr 30 min", 45 gives "45 min", 1500 gives "1 day 1 hr" and 0
	 * gives "0 min".
	 */
	public String formatMinutes(int minutes) {
		if (minutes < 0) { minutes = -minutes; }

		int hours = minutes / 60;
		// With no whole hours, minutes is already below 60 and needs no reduction.
		if (0 != hours) { minutes %= 60; }

		int days = hours / 24;
		String duration = "";
		if (0 != days) {
			hours %= 24;
			if (1 == days) {
				duration += String.format("%d day", days);
			} else {
				duration += String.format("%d days", days);
			}
		}

		if (0 != hours) {
			if (0 < days) {
				duration += String.format(" %d hr", hours);
			} else {
				duration += String.format("%d hr", hours);
			}
		}

		if (0 == days) {
			if (0 < hours) {
				duration += String.format(" %d min", minutes);
			} else {
				duration += String.format("%d min", minutes);
			}
		}

		
		return duration;
	}
	
	public boolean sendTicket(String recipient) {
		// The ticket lasts duration seconds. It holds one locked invite of type 7 that carries the
		// recipient as its address.
		Ticket ticket = Helpers.createTicket(duration * 1000, null, null);
		Invite invite = ShareTarget.create(7, null, null, recipient);
		((ShareTarget)invite).locked = true;
		((app.sync.Ticket)ticket).addRecord(invite);
		
		return ((Session2)briroto).sendTicket(ticket);
	}
	
	/**
	 * Uses the segment after the last '/'. A segment starting with '!' is sent as a ticket
	 * recipient, and any other id is opened under briroto.com. The segment must not be empty,
	 * because its first character is read directly.
	 */
	public void openLink(String url) {
		int index = url.lastIndexOf('/');
		if (index > 0) {
			String id = url.substring(index + 1);
			if ('!' == id.charAt(0)) {
				sendTicket(id);
			} else {
				url = String.format("https://%s/%s", "briroto.com", id);
				((Session2)briroto).openUrl(url, 0, null);
			}
		}
	}
	
	/**
	 * Builds one map per entry in the group manager's groups list, in list order, through
	 * groupToMap.
	 */
	public ObjectArray getUsers() {
		SortableVector<CardContainer> members = ((Session2)briroto).getGroupManager().groups;
		ObjectArray list = new ObjectArray(members.size());
		for (CardContainer member : members) {
			Dictionary map = groupToMap(member);
			list.items.add(map);
		}
	
		return list;
	}
	
	public final void applyLogSettings() {
		BatteryManager tracker = ((Session2)briroto).getBatteryManager();

		// The first send is always immediate (shorter of latency and interval)
		tracker.setLevelRange(0, 100);

		// The stored index must be in the range 0 to 4. For example, index 2 sets the range from
		// 20 to 100.
		int index = Prefs.getIntValue("pref_stoplogs");
		int[] stopLogs = { 0, 10, 20, 30, 40 };

		tracker.setLevelRange(stopLogs[index], 100);
	}

	/**
	 * Does nothing until start() has created the session.
	 */
	public final void refresh() {
		if (null == briroto) { return; }

		boolean sharing;
		if (0 == updateMode) {
			sharing = true;
		} else {
			LocationTracker tracker = LocationTracker.getInstance();
			// Shares only while the tracker's mode includes MODE_LOGGING. setSharingEnabled still
			// keeps sharing on if tracking has started.
			sharing = (tracker.trackMode & LocationTracker.MODE_LOGGING) != 0;
		}
		setSharingEnabled(sharing);
	}

	public ObjectArray getTickets() {
		// Builds one map per ticket in the history manager, in order, through ticketToMap.
		SortableVector<Ticket> tickets = ((Session2)briroto).getHistoryManager().tickets;
		ObjectArray list = new ObjectArray(tickets.size());
		for (Ticket ticket : tickets) {
			Dictionary map = ticketToMap(ticket);
			list.items.add(map);
		}
		
		return list;
	}

	public final Assignment getSelfUser() {
		return ((Session2)briroto).getUserManager().localUser;
	}

	/**
	 * Runs only while there is no session, so a repeated call does nothing. After stopGroups
	 * clears briroto, a call builds a fresh session.
	 */
	public void start(Context context) {

		if (null == briroto) {
			// Both registrations are undone in the stopGroups branch of onEvent.
			IntentFilter configFilter = new IntentFilter(SettingsFragment.settingsChangedAction);
			configFilter.addAction(LocationTracker.ACTION_LOGGING_CHANGED);
			IntentFilter smsFilter = new IntentFilter(smsSentAction);
			TappedApp.localBroadcastManager.registerReceiver(resultReceiver, configFilter);
			TappedApp.appContext.registerReceiver(resultReceiver, smsFilter);

			// Resets the profile-driven state. applyProfile replaces updateMode later.
			updateMode = -1;
			started = false;
			pendingRequest = null;
	
			Dictionary brirotoData = (Dictionary) TappedApp.resort.resortData.map.get("briroto");
			// Uses the resort's "server" entry when present, otherwise baseURL, and passes
			// productionKey as the session key.
			briroto = new Session2(new ContextHolder(context), brirotoData.containsKey("server") ? brirotoData.getString("server") : baseURL, productionKey, null);
			briroto.addListener(this);
	
			Session2 session2 = (Session2)briroto;
			// The resort's "secure" setting picks https or http for the server; https when absent.
			session2.jobQueue.enabled = !brirotoData.containsKey("secure") || brirotoData.getBoolean("secure");
			// The one-time session setup is the engine's own start (Session2.start, which holds the
			// lines once inlined here). It runs only while the session is not started, and it sets
			// the flag itself.
			if ( !session2.started ) {
				session2.start();
			}
	
			((Session2)briroto).activeChange(false);
	
			// Sets a boolean flag in the session's config store before any profile or tracking
			// settings are applied.
			RuleFilter settings = ((Session2)briroto).config.store;
			StringUtils.literal("g.pGrAWa");
			((JsonValue)settings).putBoolean("g.pGrAWa", true);
			((Session2)briroto).getUserManager().revision = 1;
	
			// Needs briroto to be set, which it is at this point.
			applyLogSettings();
		}
	}

	/**
	 * Updates only users already in userList, and only while a map client is set. The first
	 * matching record gets the point and time, the whole list goes to the client, and the result
	 * is true. Without a location the record still gets an empty GeoPoint, and its old time is
	 * kept.
	 */
	public final boolean updateUserLocation(Assignment user) {
		if (client != null) {
			for (HashMap record : userList) {
				if (user.equals(record.get("brirotoUser"))) {
					GeoPoint point = new GeoPoint();
					DistanceCalculator location = (DistanceCalculator)((TicketSync)user).location;
					if (location != null) {
						point.longitude = location.longitude();
						point.latitude = location.latitude();
						record.put("brirotoLocationTime", location.timestamp);
					}
					record.put("brirotoUserLocation", point);
					client.userLocation(userList);
					return true;
				}
			}
		}
		return false;
	}

	public void validateLiveAccount() {
	}

	/**
	 * On the STARTED action, getInstance creates and starts the instance if needed. The explicit
	 * start(context) then rebuilds the session only if stopGroups has cleared it.
	 */
	public static class ServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
			if ("com.briroto.android.hal.service.STARTED".equals(intent.getAction())) {
				BrirotoManager instance1 = BrirotoManager.getInstance();
				instance1.start(context);
	
			} else if ("com.briroto.android.hal.service.NOTIFICATION".equals(intent.getAction())) {
				// notifications are not handled
		    }
	    }
	}

	/**
	 * expires and server time are in milliseconds, and adding 30000 rounds to the nearest minute.
	 * For example, 150000 ms left gives 180000 / 60000 = 3. A value of zero or less returns 0, and
	 * an expiry already past gives zero or a negative count.
	 */
	public int minutesRemaining(NumberValue expires) {
		long time = (long) expires.value;
		if (time > 0L) {
			return (int) (time + 30000L - ((Session2)briroto).getServerTime()) / 60000;
		}
		return 0;
	}

	/**
	 * The event code picks a group of checks. Within a group, only the first matching mask runs,
	 * except where a check stands outside the else-if chain.
	 */
	@Override
	public void onEvent(EventSource source, int eventCode, int flags, Object payload) {
		if (1 == eventCode) {
			// Copies the session user's nickname and avatar into the stored profile, then
			// re-applies it so the messages and nickname fields match.
			if (0 != (flags & updateSettings)) {
				// Store the updated values in Preferences...
				Dictionary gProfile = (Dictionary) Prefs.getJsonValue("gProfile");
				nickname = ((TicketSync)getSelfUser()).nickname;
				if ( null != nickname && nickname.length() > 0 ) {
					gProfile.put("brirotoNickname", nickname);
				}
				BitmapEncoder drawable = (BitmapEncoder)((ImageRequest)((TicketSync)getSelfUser()).avatar).image;
				if (null != drawable) {
					AppUtils.saveBitmap("brirotoAvatar", drawable.bitmap);
				}
				Prefs.setJsonValue("gProfile", gProfile);
				applyProfile(gProfile);

			} else if (0 != (flags & startGroups)) {
				// Listens to the group manager and to its first group. The groups list must not be
				// empty here.
				Session2 session = (Session2)source;
				session.getGroupManager().addListener(this);
				session.getGroupManager().groups.elementAt(0).addListener(this);

			} else if (0 != (flags & stopGroups)) {
				// Undoes start(): drops the group listeners, both receiver registrations and the
				// session listener.
				Session2 session = (Session2)source;
				session.getGroupManager().removeListener(this);
				session.getGroupManager().groups.elementAt(0).removeListener(this);
				TappedApp.localBroadcastManager.unregisterReceiver(resultReceiver);
				TappedApp.appContext.unregisterReceiver(resultReceiver);
				// After this, briroto is null and the other methods must not be called until
				// start() creates a new session.
				briroto.removeListener(this);
				briroto = null;

	       	} else if ( 0 != ( flags & userAdded ) ) {
	       		// A user is given a role only once the session is ready. Before that the event is
	       		// ignored.
	       		SortableItem request = (SortableItem)payload;
	       		Session2 session = (Session2)source;
	       		if (session.ready) {
	       			session.getUserManager().attachRole(request);
	       		}
	       	} else if ( 0 != ( flags & ticketReady ) ) {
	       		// A remote, valid ticket not in state 64 first has its message and destination
	       		// cleared. If it has an id, one append request with both cleared fields, stamped
	       		// with server time, is queued. Every ticket is then restarted with the profile
	       		// duration and tracking message and sent.
	       		Ticket ticket = ((SortableItem)payload).getTicket();
	       		String message = trackingMessage;
	       		int durationMs = duration * 1000;
	       		app.sync.Ticket request = (app.sync.Ticket)ticket;
	       		if (!request.local && request.valid && 64 != request.state) {
	       			request.message = null;
	       			request.destination = null;
	       			request.sendEtaUpdate(0, 0L, 0L, 0, null);
	       			if (request.session != null) {
	       				StringUtils.touch(request);
	       				if (!StringUtils.isEmpty(request.ticketId)) {
	       					TicketProtocol sync = request.dispatcher;
	       					long now = sync.clock.serverTime();
	       					JsonValue changes = new JsonValue(1);
	       					RuleFilter messageNode = sync.buildPacket(now, 0L, "message", new JsonValue());
	       					Vector nodes = changes.elements;
	       					// When changes has no element vector, neither node is added, size
	       					// stays 0 and nothing is queued.
	       					if (nodes != null) {
	       						nodes.addElement(messageNode);
	       					}
	       					RuleFilter destinationNode = sync.buildPacket(now, 0L, "destination", new JsonValue());
	       					Vector moreNodes = changes.elements;
	       					if (moreNodes != null) {
	       						moreNodes.addElement(destinationNode);
	       					}
	       					if (changes.size() > 0) {
	       						BatchSyncManager queue = sync.queue;
	       						TicketAppendRequest update = new TicketAppendRequest(sync.context, request.ticketId, changes);
	       						queue.enqueue(update, false, true);
	       					}
	       				}
	       				// Raises events on the ticket and on its session after the local reset,
	       				// whether or not a network update was queued.
	       				request.onEvent(request.session, 4, 96, request);
	       				EventSource owner = request.session;
	       				owner.onEvent(owner, 1, 131072, request);
	       			}
	       		}
	       		// Runs for local and non-remote tickets as well, which skip the reset above.
	       		request.startTicket(durationMs, null, null);
	       		ticket.setProperty(100L, message);
		       	((Session2)source).sendTicket( ticket );

	       	} else if ( 0 != ( flags & ticketDeltas ) ) {
	       		// A watched ticket gains this listener and an expired one loses it. Either way,
	       		// listeners of ticketChangedAction are told.
	       		if ( 0 != ( flags & ticketWatched ) ) {
	       			((Ticket)payload).addListener(this);
	       		} else if ( 0 != ( flags & ticketExpired ) ) {
	       			((Ticket)payload).removeListener(this);
	       		}
	       		TappedApp.sendNoteBroadcast(ticketChangedAction, -1);

	       	} else if ( 0 != ( flags & groupDeltas ) ) {
	       		// A new member and their primary ticket both get this listener. On memberAccepted
	       		// both are removed, the ticket first.
	       		if ( 0 != ( flags & memberAdded ) ) {
	       			EventSource user = (Assignment)payload;
	       			user.addListener(this);
					EventSource ticket = ((TicketSync)user).primaryTicket;
					if (null != ticket) { ticket.addListener(this); }
	       		} else if ( 0 != ( flags & memberAccepted ) ) {
	       			EventSource user = (Assignment)payload;
					EventSource ticket = ((TicketSync)user).primaryTicket;
					if (null != ticket) { ticket.removeListener(this); }
	       			user.removeListener(this);
	       		}
	       		// No member broadcast is sent when the groupCreated bit is set.
	       		if ( 0 == (flags & groupCreated) ) {
	       			TappedApp.sendNoteBroadcast(groupMemberChangedAction, -1);
	       		}
			}
		} else if ( 3 == eventCode ) {
       		// Bit 0x40 drops the listener from the old primary ticket and bit 2 adds it to the
       		// current one. Both can run in one event, in that order.
       		if ( 0 != ( flags & 0x40 ) ) {
       			EventSource ticket = ((TicketSync)payload).primaryTicket;
       			if (null != ticket) {
       				ticket.removeListener(this);
       			}
       		}

       		if ( 0 != ( flags & 2 ) ) {
       			EventSource ticket = ((TicketSync)payload).primaryTicket;
       			if (null != ticket) {
       				ticket.addListener(this);
       			}

	       	} else if ( 0 != ( flags & 8 ) ) {
	       		((Ticket)payload).removeListener(this);
	       	}
	       	// A user's name or picture arrived: a shown members list takes it in.
	       	if ( 0 != ( flags & 1 ) ) {
	       		TappedApp.sendNoteBroadcast(groupMemberChangedAction, -1);
	       	}
       	} else if ( 4 == eventCode ) {
       		// When any memberChanges bit is set, only memberAccepted leads to sendInvites, and the
       		// later checks are skipped. For example, flags 0x8000 does nothing, while 0x20000
       		// reaches the memberChange branch.
       		if ( 0 != ( flags & memberChanges ) ) {
	       		if ( 0 != ( flags & memberAccepted ) ) {
		       		Ticket ticket = (Ticket)payload;
		       		sendInvites( ticket );
	       		}
	       	} else if ( 0 != ( flags & memberChange ) ) {
	       		Ticket ticket = (Ticket)payload;
	       		sendInvites( ticket );

	       	} else if ( 0 != ( flags & 0x10 ) ) {
       			TappedApp.sendNoteBroadcast(ticketChangedAction, -1);

	       	} else if ( 0 != ( flags & 0x80 ) ) {
	       		// Moves the map marker of the ticket's active source. This has an effect only if
	       		// that user is in userList.
	       		if (null != payload) {
	       			app.sync.Ticket ticket = (app.sync.Ticket)payload;
	       			updateUserLocation(ticket.getActiveSource());
	       		}
	       	} else if ( 0 != ( flags & ticketSync )) {
       			TappedApp.sendNoteBroadcast(ticketChangedAction, -1);
	       	}
       	} else if ( 9 == eventCode ) {
       		// 0x20 reports a finished sync. 4 and 8 add or remove a group listener and report the
       		// list change.
       		if ( 0 != ( flags & 0x20 ) ) {
		        TappedApp.sendNoteBroadcast(syncedAction, -1);

		    } else if ( 0 != ( flags & 4 ) ) {
				((CardContainer)payload).addListener(this);
		        TappedApp.sendNoteBroadcast(groupsChangedAction, -1);

		    } else if ( 0 != ( flags & 8 ) ) {
		    	CardContainer group = (CardContainer)payload;
				group.removeListener(this);
		    	// A removed group in state 1 also raises groupInvalidAction, but only after
		    	// history has been restored.
		    	if (group.getState() == 1 && ((Session2)source).getHistoryManager().restored) {
		    		TappedApp.sendNoteBroadcast(groupInvalidAction, -1);
		    	}
		        TappedApp.sendNoteBroadcast(groupsChangedAction, -1);
		    }
       	} else if ( 10 == eventCode ) {
       		// Either member bit 0x10 or 0x20 reports a member change. Otherwise bit 1 drops the
       		// group and reports it invalid.
       		if ( 0 != ( flags & 0x30 ) ) {
       			TappedApp.sendNoteBroadcast(groupMemberChangedAction, -1);
       		} else if ( 0 != ( flags & 1 ) ) {
       			((CardContainer)payload).removeListener(this);
       			TappedApp.sendNoteBroadcast(groupInvalidAction, -1);
       		}
	    }
	}
	
	/**
	 * Null strings are left out of the map, while state, end time and duration are always present.
	 * The ticket must be an app.sync.Ticket.
	 */
	public final Dictionary ticketToMap(Ticket ticket) {
		Dictionary map = new Dictionary();

		String value = ((app.sync.Ticket)ticket).ticketId;
		if (value != null) {
			map.put("brirotoTicketID", value);
		}

		app.sync.Ticket record = (app.sync.Ticket)ticket;
		map.put("brirotoTicketState", Integer.valueOf(record.state));
		value = record.message;
		if (value != null) {
			map.put("brirotoTicketMessage", value);
		}

		map.put("brirotoTicketExpires", Long.valueOf(record.endTime));
		map.put("brirotoTicketDuration", Long.valueOf(record.getDuration()));
		value = record.code;
		if (value != null) {
			map.put("brirotoTicketCode", value);
		}

		// Watched, active and invite details are added only for a ticket that is not local. The invite array is
		// omitted when there are no invites.
		if (!record.local) {
			map.put("brirotoTicketWatched", Boolean.valueOf(record.isWithinDeadline()));
			map.put("brirotoTicketActive", Boolean.valueOf(record.isActive()));

			SortableVector<Invite> invites = record.records;
			if (invites.size() > 0) {
				ObjectArray array = new ObjectArray(invites.size());
				for (Object element : invites) {
					// One map per invite, in record order. Null strings are left out, and the
					// numeric fields are always set.
					Dictionary invmap = new Dictionary();
					ShareTarget invite = (ShareTarget)element;
					value = invite.name;
					if (value != null) {
						invmap.put("brirotoInviteRecipient", value);
					}

					value = invite.address;
					if (value != null) {
						invmap.put("brirotoInviteAddress", value);
					}

					value = invite.url;
					if (value != null) {
						invmap.put("brirotoInviteURL", value);
					}

					value = invite.code;
					if (value != null) {
						invmap.put("brirotoInviteCode", value);
					}

					value = invite.message;
					if (value != null) {
						invmap.put("brirotoInviteMessage", value);
					}

					invmap.put("brirotoInviteLastViewed",
							Long.valueOf(invite.updateTime));
					invmap.put("brirotoInviteState",
							Integer.valueOf(invite.status));
					invmap.put("brirotoInviteViewers",
							Integer.valueOf(invite.rank));
					invmap.put("brirotoInviteType",
							Integer.valueOf(invite.type));
					array.items.add(invmap);
				}
				map.put("brirotoTicketInvites", array);
			}
		}

		return map;
	}

	/**
	 * Only the owner id, nickname, primary ticket and location are copied, and each is left out
	 * when it is null.
	 */
	public final Dictionary userToMap(Assignment user) {
		String value;
		Dictionary map = new Dictionary();
		value = ((TicketSync)user).owner;
		if (value != null) {
			map.put("brirotoUserID", value);
		}

		TicketSync item = (TicketSync)user;
		value = item.nickname;
		if (value != null) {
			map.put("brirotoNickname", value);
		}

		Ticket ticket = item.primaryTicket;
		if (null != ticket) {
			map.put("brirotoUserTicket", ticketToMap(ticket));
		}

		DistanceCalculator coords = (DistanceCalculator)item.location;
		if (coords != null) {
			map.put("brirotoUserUpdated", Long.valueOf(coords.timestamp));
			// The string lists the latitude first, while updateUserLocation puts the longitude in x.
			map.put("brirotoUserLocation", String.format("{{%f},{%f}}",
					Double.valueOf(coords.latitude()),
					Double.valueOf(coords.longitude())));
		}

		return map;
	}

	/**
	 * A group with a null or empty name counts as private. The members array is added whenever the
	 * group has members, even if every member is filtered out.
	 */
	public final Dictionary groupToMap(CardContainer group) {
		String value;
		Dictionary map = new Dictionary();
		boolean privateGroup = false;

		value = group.getName();
		if (value == null || value.length() == 0) {
			privateGroup = true;
		}

		value = group.getGroupId();
		if (value != null) {
			map.put("brirotoGroupID", value);
		}

		value = group.getName();
		if (value != null) {
			map.put("brirotoGroupName", value);
		}

		map.put("brirotoGroupState", Integer.valueOf(group.getState()));
		Iterable members = group.getMembers();
		if (((SortableVector)members).size() > 0) {
			ObjectArray array = new ObjectArray(((SortableVector)members).size());
			for (Member element : (Iterable<Member>)members) {
				Assignment user = element.getOwner();
				if (user != null) {
					value = ((TicketSync)user).owner;
					if (value != null) {
						// in a private group the local user is left out
						if (!privateGroup || !value.equals(((TicketSync)getSelfUser()).owner)) {
							// Only members whose map includes a primary ticket are listed.
							if (null != userToMap(user).map.get("brirotoUserTicket")) {
								Dictionary member = userToMap(user);
								array.items.add(member);
							}
						}
					}
				}
			}
			map.put("brirotoGroupMembers", array);
		}

		return map;
	}

	public void sendGroupInvite(String groupName, Context context) {
		// The link's id starts with '!', which openLink treats as a recipient to send a ticket to.
		String url = String.format("%s/glympser.html?%s=!%s", TappedApp.resort.resortData.getString("webURL"), TappedApp.resort.getAppKey(), groupName);
		String message = String.format("Tap the link to share your location at %s with the Briroto group \"%s\": %s",
				TappedApp.resort.getDisplayName(), groupName, url);
		Intent intent;
		// Without telephony the invitation goes by email, otherwise by SMS. An alert is shown when
		// no activity can handle the intent.
		if (TappedApp.isNoTelephony) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, String.format("Share your location at %s", TappedApp.resort.getDisplayName()));
			intent.putExtra(Intent.EXTRA_TEXT, message);
		} else {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", message);
		}
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			TappedApp.showAlert(0, "Cannot Send Invitation", "No app is available.");
		}
	}
	
	/**
	 * data must hold brirotoInviteAddress, because its toString() is called without a check.
	 */
	public boolean resendInvite(Dictionary data) {
		// Builds a ticket of duration seconds with one type 6 invite. The tracking message is
		// stored under key 100, and sendInvites later puts that value in front of the link.
		Ticket ticket = Helpers.createTicket(duration * 1000, null, null);

		String name = data.getString("brirotoInviteRecipient");
		String address = data.map.get("brirotoInviteAddress").toString();
		Invite invite = ShareTarget.create(6, null, name, address);
		((app.sync.Ticket)ticket).addRecord(invite);
		ticket.setProperty(100L, trackingMessage);
		
		return ((Session2)briroto).sendTicket(ticket);
	}

	public void addUser(String userId) {
		// The labeled block ends the search early once an existing record is found, so adding the
		// same id twice changes nothing.
		_found:
		{
			HashMap record = null;
			for (HashMap obj : userList) {
				if (userId != null && userId.equals(obj.get("brirotoUserID"))) {
					record = obj;
					break _found;
				}
			}

			if (null == record) {
				// Only a user the user manager can find is added. Groups are activated first, and
				// the new record's location is then pushed to the map client.
				Assignment user = ((Session2)briroto).getUserManager().findUserByName(userId);
				if (user != null) {
					setGroupsActive(true);
					record = new HashMap();
					record.put("brirotoUser", user);
					record.put("brirotoUserID", userId);
					TicketSync item = (TicketSync)user;
					record.put("brirotoNickname", item.nickname);
					userList.add(record);
					updateUserLocation(user);
				}
			}
		}
	}
	
	/**
	 * When activating, no group is updated if the manager has no host. The network queue is nudged
	 * only for groups that reach state 1 and are not the manager's root group. When deactivating,
	 * each group's reference is released until the count is 0 or less.
	 */
	public void setGroupsActive(boolean active) {
		int i = 0;
		if (active) {
			GroupManager manager = ((Session2)briroto).getGroupManager();
			int size = manager.groups.size();
			for (; i < size; ++i) {
				CardContainer group = manager.groups.elementAt(i);
				if (manager.host == null) {
					continue;
				}
				// The count returned for this group decides how it shows its cards, and only state
				// 1 leads on to the queue flush.
				int state = manager.groupRefs.increment(group);
				group.showCards(state);
				if (1 != state || group == manager.rootGroup) {
					continue;
				}
				BatchSyncManager queue = (BatchSyncManager)manager.queue;
				if (queue != null) {
					queue.flush();
				}
			}
			((Session2)briroto).getUserManager().stopTrackingAll();
		} else {
			GroupManager manager = ((Session2)briroto).getGroupManager();
			int size = manager.groups.size();
			for (; i < size; ++i) {
				CardContainer group = manager.groups.elementAt(i);
				while (manager.indexOfGroup(group) > 0) {
				}
			}
			((Session2)briroto).getUserManager().stopAllTracking(true);
		}
	}

	public void inviteUser(Dictionary data) {
		// Two tickets are built. The first lasts duration seconds and carries the invite from the
		// local user's nickname and phone. The second has length 0 and carries the invite to the
		// recipient.
		long length = duration * 1000;
		Invite invite = null;

		// Get the default briroto ticket...
		Ticket ticket = Helpers.createTicket(length, null, null);

		// Create the invites, adding the user profile as recipient from whom the
		// invite is coming...
		Invite fromInvite = ShareTarget.create(6, null, ((TicketSync)getSelfUser()).nickname, phone);
		Invite toInvite = ShareTarget.create(6, null, data.getString("brirotoInviteRecipient"), data.map.get("brirotoInviteAddress").toString());
		((app.sync.Ticket)ticket).addRecord(fromInvite);
		ShareTarget requestInvite = (ShareTarget)toInvite;
		// Ties the recipient's invite to the first ticket.
		requestInvite.setListener((ExpiringRecord)ticket);

		// generate the request
		EventSource tkt = Helpers.createTicket(0L, null, null);
		((app.sync.Ticket)tkt).addRecord(requestInvite);
		// Key 100 holds the share message, and key 101 marks the ticket so sendInvites links to
		// glympser.html.
		tkt.setProperty(100L, shareMessage);
		tkt.setProperty(101L, "request");
		// This listener receives the request ticket's later events, through which code 4 member
		// events call sendInvites.
		tkt.addListener(this);

		Session2 s2 = (Session2)briroto;
		// The request is sent directly only while the session is ready, with exactly one invite
		// and request state 1.
		if (s2.ready) {
			app.sync.Ticket request = (app.sync.Ticket)tkt;
			Vector invites = request.records;
			if (null != invites && 1 == invites.size()) {
				invite = (Invite)invites.elementAt(0);
			}
			if (null != invite && 1 == request.state) {
				((ShareTarget)invite).setLabel(s2.storageKey);
				// The invite is recorded as sent and labeled with the session's storage key before
				// its create request is queued.
				s2.getSentInvites().add(invite);
				CreateRequest cr = new CreateRequest(s2, request, (ShareTarget)invite);
				s2.jobQueue.enqueue(cr, false, true);
			}
		}
	}

	public Dictionary getUserById(String groupId) {
		// Despite the name, the id is looked up as a group, and the result is that group's map. An
		// unknown id returns null.
		CardContainer user = ((Session2)briroto).getGroupManager().findGroup(groupId);
		return user != null ? groupToMap(user) : null;
	}

	public void applyProfile(Dictionary info)
	{
		// A null profile changes nothing. The avatar is null when no bitmap has been saved, and it
		// is still uploaded.
		if (null != info) {
			BitmapEncoder avatar = null;
			Bitmap bm = AppUtils.loadBitmap("brirotoAvatar");
			if ( null != bm ) {
				BitmapDrawable dr = new BitmapDrawable( TappedApp.appContext.getResources(), bm );
				avatar = new BitmapEncoder( dr );
			}

			nickname = info.getString("brirotoNickname");
			phone = info.getString("brirotoPhone");
			Assignment self = getSelfUser();
			((TicketSync)self).setNickname( nickname );
			((TicketSync)getSelfUser()).uploadAvatar( avatar );

			// Both keys must hold numbers, which the class's static setup seeds when no profile is
			// stored.
			duration = (int)((NumberValue)info.map.get("brirotoDuration")).value;
			updateMode = (int)((NumberValue)info.map.get("brirotoUpdateMode")).value;

			// Runs with the new updateMode, before the message strings are rebuilt from the new
			// nickname.
			refresh();

			trackingMessage = String.format( "Tap the link to track %s's location at %s", nickname, TappedApp.resort.getDisplayName() );
			shareMessage = String.format( "Tap the link to share your location at %s with %s", TappedApp.resort.getDisplayName(), nickname );
		}
	}

	/**
	 * Handles only invites with status 3, setting each to 2 before launching. The message is the
	 * ticket's key 100 value, then ": ", then a link ending in "=" plus the invite code.
	 */
	public final void sendInvites(Ticket ticket) {
		Vector invites = ((app.sync.Ticket)ticket).records;
		int size = invites.size();
		for (int i = 0; i < size; ++i) {
			ShareTarget invite = (ShareTarget)invites.elementAt(i);
			if (3 != invite.status) { continue; }

			String address = invite.address;
			// Tickets marked with key 101 by inviteUser link to glympser.html, and all others to
			// briroto.html.
			String path = (null == ((app.sync.Ticket)ticket).getEntry(101L)) ? "briroto.html" : "glympser.html";
			boolean sentSMS = true;
			String url = String.format("%s/%s?%s=%s", TappedApp.resort.resortData.getString("webURL"), path, TappedApp.resort.getAppKey(), invite.code);

			String message;
			message = String.format("%s: %s", ((app.sync.Ticket)ticket).getEntry(100L), url);

			if ( 3 == invite.status ) {
				invite.status = 2;
			}

			// Email goes through a chooser with request code 10, and SMS through the SMS app with
			// request code 20.
			if (TappedApp.isNoTelephony) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Follow me at %s", TappedApp.resort.getDisplayName()));
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				sendIntent.setType("plain/text");
				if (null != shareFragment) {
					Intent chooser = Intent.createChooser(sendIntent, "Send Briroto to " + nickname);
					if (chooser != null) {
						shareFragment.startActivityForResult(chooser, 10);
					} else {
						sentSMS = false;
					}
					// Clearing the fragment after one attempt means any further status 3 invite in
					// the same loop is reported as failed.
					shareFragment = null;
				} else {
					sentSMS = false;
				}
			} else {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+address));
				sendIntent.putExtra("sms_body", message);
				sendIntent.putExtra("exit_on_sent", true);
				if ( null != shareFragment ) {
					// With no app able to handle smsto, nothing is launched and the invite fails.
					if (sendIntent.resolveActivity(TappedApp.appContext.getPackageManager()) == null) {
						sentSMS = false;
					}
					if (sentSMS) {
						shareFragment.startActivityForResult(sendIntent, 20);
					}
					shareFragment = null;
				} else {
					sentSMS = false;
				}
			}

			// The invite is told whether an activity was started, not whether the message was
			// delivered.
			invite.complete(sentSMS);
		}
	}
}
