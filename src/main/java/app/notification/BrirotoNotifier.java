/*
 * Turns session events into Android notifications and keeps one object per shown notification, so
 * later events can update or cancel it. onEvent dispatches on the event number and its flag bits.
 * Ticket and status events recompute the ongoing foreground notification. Message events are
 * grouped by type into MessageNotification entries, and count events create or drop the received,
 * invite and request notifications. Each notification object takes its ID from the shared counter
 * nextRequestId, posts through a builder it owns, and is removed by that ID in cancel2. The
 * foreground notification sums the active tickets on each refresh, counts down the longest
 * remaining time, and moves the service into or out of the foreground state.
 */
package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.briroto.android.hal.BrirotoService;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.core.Background;
import app.core.Event;
import app.core.EventSource;
import app.core.SortableItem;
import app.core.Ticket;
import app.drawable.DrawableResources;
import app.drawable.StringIds;
import app.device.DeviceInfo;
import app.device.ForegroundServiceCompat;
import app.device.NotificationIconResolver;
import app.device.NotificationIcons;
import app.device.StringUtils;
import app.location.api.RuleFilter;
import app.sync.AppConfig;
import app.sync.BackgroundImpl;
import app.sync.BatteryManager;
import app.sync.CardManager;
import app.sync.EventRecord;
import app.sync.ExpiringRecord;
import app.sync.HistoryManager;
import app.sync.JsonValue;
import app.sync.Log2;
import app.sync.Message;
import app.sync.MessageEvent;
import app.sync.NetworkMonitor;
import app.sync.Session2;
import app.sync.ShareTarget;
import app.sync.TicketSync;
import app.sync.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Shows and updates the notifications of the service.
 */
public class BrirotoNotifier implements Event, NotificationListener {
	
	/**
	 * The context for the current service
	 */
	public Service service;
	/**
	 * Cast to Session2 wherever it is read; the config, history, network, battery and user
	 * managers all come from it.
	 */
	public EventSource controller;
	/**
	 * Always cast to NotificationIconResolver when an icon is chosen by index.
	 */
	public NotificationIcons iconResolver;
	/**
	 * Filled lazily by getNotificationManager; read it through that method rather than directly.
	 */
	public NotificationManager notificationManager = null;
	/**
	 * Created on demand by refreshForegroundNotification and set back to null by
	 * removeNotification.
	 */
	public ForegroundNotification foregroundNotification = null;
	/**
	 * Keyed by message type, one notification per type; an entry removes itself from this map in
	 * its cancel2.
	 */
	public Map<String, MessageNotification> messageNotifications = new HashMap<String, MessageNotification>();
	/**
	 * Keyed by notification ID so that removeNotification can find an entry without scanning.
	 */
	public Map<Integer, EventNotification> eventNotifications = new HashMap<Integer, EventNotification>();
	/**
	 * Each of these three slots holds at most one notification; a replacement cancels the previous
	 * one first.
	 */
	public BrirotoReceivedNotification receivedNotification;
	public GroupInviteNotification groupInviteNotification;
	public RequestNotification requestNotification;

	/**
	 * The next notification ID to use; also the request code of the reply intent
	 */
	public int nextRequestId = ((int)((System.currentTimeMillis()/1000L) & 0x3FFFFFFF));

	/**
	 * Tests the flags as an if/else chain, so when several bits are set only the first matching
	 * branch runs. Event 131074 is the exception: it has two separate chains, one for creation and
	 * one for counts. The type of data depends on the branch taken.
	 */
	@Override
	public void onEvent(EventSource o, int event, int flags, Object data) {
		if (1 == event) {
			if ((0x80000 & flags) != 0) {
				Ticket ticket = (Ticket)data;
				// Show an arrival notification when the configuration asks for it
				Session2 controller = (Session2)this.controller;
				// With no controller or no config, the event is dropped without any notification.
				if (controller != null) {
					AppConfig backend = controller.config;
					if (backend != null) {
						BrirotoService.isEnabled();
						// The new object is not stored here; its constructor posts the
						// notification and registers itself on the ticket, and a later ticket
						// event cancels it.
						if (1 == backend.getExpireOnArrival()) {
							new ExpiringNotification(ticket, System.currentTimeMillis());
						}
					}
				}
			} else if ((0x8000 & flags) != 0) {
				Ticket ticket = (Ticket)data;
				// Registering makes this ticket's event-4 updates reach this notifier. The refresh
				// happens only after the history manager reports that it is restored and the
				// ticket is active.
				ticket.addListener(this);
				if (((Session2) o).getHistoryManager().restored && ((app.sync.Ticket)ticket).isActive()) {
					refreshForegroundNotification();
				}
			} else if ((0x10000 & flags) != 0) {
				Ticket ticket = (Ticket)data;
				// Unregisters first, then refreshes, so the removed ticket drops out of the
				// foreground counts.
				ticket.removeListener(this);
				refreshForegroundNotification();
			} else if ((0x20 & flags) != 0) {
				refreshForegroundNotification();
			} else if ((0x1000000 & flags) != 0) {
				refreshForegroundNotification();
			} else if ((0x80 & flags) != 0) {
				// Clear all message notifications
				ArrayList<MessageNotification> list = new ArrayList<MessageNotification>(this.messageNotifications.values());

				for(MessageNotification notif : list) {
					notif.cancel2();
				}
			}
		} else if (4 == event) {
			// Any one of these four bits leads to the same foreground refresh.
			if ((flags & 1) != 0) {
				refreshForegroundNotification();
			} else if ((flags & 0x10) != 0) {
				refreshForegroundNotification();
			} else if ((flags & 2) != 0) {
				refreshForegroundNotification();
			} else if ((flags & 0x4000) != 0) {
				refreshForegroundNotification();
			}
		} else if (21 == event) {
			if ((flags & 2) != 0) {
				((CardManager)data).getLocation().addListener(this);
			}
		} else if (29 == event) {
			// The first message of a type creates the notification. Later messages of the same
			// type are appended and reposted under the same notification ID.
			if ((flags & 0x10) != 0) {
				Message message = (Message) data;
				String type = message.getType();
				MessageNotification notif = this.messageNotifications.get(type);

				if (notif == null) {
					notif = new MessageNotification(message);
					this.messageNotifications.put(type, notif);
				} else {
					notif.addMessage(message);
				}
			} else if ((flags & 0x80) != 0) {
				// Cancelling also removes the entry from the map, so the next message of this type
				// starts a new notification.
				Message clearEvent = (Message) data;
				MessageNotification notif = this.messageNotifications.get(clearEvent.type);

				if (notif != null) {
					notif.cancel2();
				}
			}
		} else if (5 == event) {
			// Either of the two low bits triggers the network check; showNoNetworkWarning falls
			// back to a full refresh when the network is fine.
			if ((flags & 3) != 0) {
				if (this.foregroundNotification != null) {
					this.foregroundNotification.showNoNetworkWarning();
				}
			}
		} else if (6 == event) {
			if (this.foregroundNotification != null) {
				this.foregroundNotification.showLowBatteryWarning();
			}
		} else if (65538 == event) {
			// Only a payload whose "name" is "visible_tray_notification" produces a tray
			// notification. It is stored under its own ID so that removeNotification can cancel it
			// later.
			if ((flags & 0x1000) != 0){
				if (data != null){
					Background background = ((EventRecord)data).getBackground();
					if (background != null){
						RuleFilter wrapper = ((BackgroundImpl) background).payload;
						if (wrapper != null) {
							JsonValue messageObj = (JsonValue)wrapper;
							String msgName = messageObj.getString("name");
							if(msgName!=null) {
								if(StringUtils.equal(msgName, "visible_tray_notification")) {
									// notification to display in system tray
									String msgContent = messageObj.getString("content");
									EventNotification eventNotif = new EventNotification(msgContent);
									eventNotifications.put(eventNotif.notificationId, eventNotif);
								}
							}
						}
					}
				}
			}
		} else if (131074 == event) {
			// The previous instance is cancelled before it is replaced, so at most one request
			// notification and one received notification are shown.
			if ((flags & 0x40) != 0) {
				SortableItem received = (SortableItem) data;

				if (this.requestNotification != null) this.requestNotification.cancel2();
				this.requestNotification = new RequestNotification(received);
			} else if ((flags & 0x80) != 0) {
				SortableItem received = (SortableItem) data;

				if (this.receivedNotification != null) this.receivedNotification.cancel2();
				this.receivedNotification = new BrirotoReceivedNotification(received);
			}

			// update counts
			if ((flags & 1) != 0) {
				updateReceivedNotification((int)((Long)data).longValue());
			} else if ((flags & 2) != 0) {
				updateGroupInviteNotification((int)((Long)data).longValue());
			} else if ((flags & 4) != 0) {
				updateRequestNotification((int)((Long)data).longValue());
			} else if ((flags & 0x20) != 0) {
				removeNotification((int)((Long)data).longValue());
			}
		}
	}

	/**
	 * Only hides the notification. A positive count leaves the current state unchanged, because
	 * creation happens through flag 0x80 in onEvent.
	 */
	public final void updateReceivedNotification(int receivedCount){

		boolean show = (receivedCount > 0);

		if (!show) {
			if ( this.receivedNotification != null){
				this.receivedNotification.cancel2();
				this.receivedNotification = null;
			}
		}

		return;
	}

	/**
	 * Creates the invite notification when the count is positive and none is shown; a count of
	 * zero or less cancels it. Example: a count of 3 while one is already shown changes nothing.
	 */
	public final void updateGroupInviteNotification(int inviteCount){

		boolean show = (inviteCount > 0);

		if (show && this.groupInviteNotification == null) {
			this.groupInviteNotification = new GroupInviteNotification();
		} else if (!show) {
			if (this.groupInviteNotification != null) {
				this.groupInviteNotification.cancel2();
				this.groupInviteNotification = null;
			}
		}

		return;
	}

	/**
	 * Like updateReceivedNotification, this only hides the notification; creation comes from flag
	 * 0x40 in onEvent.
	 */
	public final void updateRequestNotification(int requestCount){

		boolean show = (requestCount > 0);

		if (!show) {
			if ( this.requestNotification != null){
				this.requestNotification.cancel2();
				this.requestNotification = null;
			}
		}

		return;
	}

	/**
	 * Remove the notification given an id
	 */
	public final void removeNotification(int id){

		// Searches in a fixed order: message notifications by scanning their IDs, then the event
		// map, then the single slots. It stops at the first match.
		Log2.log(1, "Removing Notification");
		MessageNotification msgNotif;
		// check if message notify
		Collection<MessageNotification> collec = this.messageNotifications.values();
		Iterator<MessageNotification> iterator = collec.iterator();
		while (iterator.hasNext())
		{
			msgNotif = iterator.next();
			if (id == msgNotif.notificationId) {
				
				// Returning right after cancel2, which removes the entry from the map being
				// iterated, keeps the iterator from being advanced over a modified map.
				msgNotif.cancel2();
				return;
			}
		}

		EventNotification eventNotif = this.eventNotifications.get(id);
		// The match is cancelled but stays in eventNotifications.
		if(eventNotif!=null){

			eventNotif.cancel2();
			return;
		}

		if (this.foregroundNotification != null && id == this.foregroundNotification.notificationId) {
			// The timer is stopped before cancelling; otherwise its next tick would post the
			// notification again.
			this.foregroundNotification.cancelTimer();
			this.foregroundNotification.cancel2();
			this.foregroundNotification = null;
		} else if (this.groupInviteNotification != null && id == this.groupInviteNotification.notificationId) {
			this.groupInviteNotification.cancel2();
			this.groupInviteNotification = null;
		} else if (this.receivedNotification != null && id == this.receivedNotification.notificationId) {
			this.receivedNotification.cancel2();
			this.receivedNotification = null;
		} else if (this.requestNotification != null && id == this.requestNotification.notificationId) {
			this.requestNotification.cancel2();
			this.requestNotification = null;
		}
	}

	/**
	 * Converts a count to a notification icon ID, capped at 9.
	 */
	public int iconForCount(int count) {
		// Clamps the count into 0..9 before asking the resolver. Example: 12 gives getIcon(9), 4
		// gives getIcon(4), and any negative count gives getIcon(0).
		if (count >= 9)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(9);
		}
		else if (count >= 8)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(8);
		}
		else if (count >= 7)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(7);
		}
		else if (count >= 6)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(6);
		}
		else if (count >= 5)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(5);
		}
		else if (count >= 4)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(4);
		}
		else if (count >= 3)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(3);
		}
		else if (count >= 2)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(2);
		}
		else if (count >= 1)
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(1);
		}
		else
		{
			return ((NotificationIconResolver) this.iconResolver).getIcon(0);
		}
	}

	public final void refreshForegroundNotification() {
		// Creating the object posts nothing; the notification appears only if
		// updateTimerNotification finds an active ticket.
		if (this.foregroundNotification == null) {
			this.foregroundNotification = new ForegroundNotification();
		}

		this.foregroundNotification.updateTimerNotification();
	}

	/**
	 * Retrieves the shared notification manager.
	 */
	public NotificationManager getNotificationManager() {
		// The service must be set before the first call, since the manager is fetched from it.
		if (this.notificationManager == null) {
			this.notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		return this.notificationManager;
	}

	/**
	 * PendingIntents match on request code and Intent (action, data, component and categories, but
	 * not extras). Two notifications that pass the same code and an equal Intent therefore share
	 * one slot, and creating the later one cancels the earlier one.
	 */
	public static PendingIntent getServicePendingIntent(Context context, Intent intent, int requestCode) {
		// Cancel any existing intent before creating a fresh one
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		pendingIntent.cancel();
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/*
	 * Helpers
	 */
	public class BaseNotification extends NotificationCompat {
		/**
		 * Unique identifier for this notification.
		 */
		public final int notificationId;
		/**
		 * Builder used to configure the content for the notification.
		 */
		public final NotificationCompat.Builder builder;

		/**
		 * Takes the current counter value and advances the shared counter. getChannelId is called
		 * from here, so a subclass override is used even though the subclass fields are not
		 * initialized yet; the overrides return constants.
		 */
		public BaseNotification() {
			this.notificationId = nextRequestId++;
			this.builder = new NotificationCompat.Builder(service, getChannelId());
		}

		public String getChannelId() {
			return "briroto_channel";
		}

		/**
		 * Subclasses add their own bookkeeping on top of this plain cancel by ID.
		 */
		public void cancel2() {
			getNotificationManager().cancel(this.notificationId);
		}
	}

	/**
	 * The ongoing notification that keeps the service in the foreground. isForeground records
	 * whether startForeground has been called, and firstUpdate decides whether the ticker shows
	 * text.
	 */
	public class ForegroundNotification extends BaseNotification {
		public CountDownTimer timer;
		public boolean firstUpdate = true;
		public String text;
		public boolean isForeground = false;


		/**
		 * Only configures the builder; nothing is posted here. If an exception is thrown it is
		 * logged, and the builder keeps whatever settings were applied before the failure.
		 */
		public ForegroundNotification() {
			try {
				this.builder.setTicker(null);
				this.builder.setSmallIcon(((NotificationIconResolver) iconResolver).getIcon(0));
				this.builder.setWhen(0);

				this.builder.setOngoing(true);
				this.builder.setOnlyAlertOnce(true);

				Intent intent = BrirotoService.createNotificationIntent(service);
				this.builder.setContentIntent(getServicePendingIntent(service, intent, 0));
				this.builder.setCategory("status");

				return;
			} catch (Exception exc) {
				Log2.logThrowable(exc, false);
			}
		}

		public final void cancelTimer() {
			if (this.timer != null) {
				this.timer.cancel();
			}
		}

		public void showLowBatteryWarning() {
			// The warning replaces the content only while the notification is foreground and the
			// battery check fails; otherwise the full content is recomputed.
			boolean batteryOk = isBatteryOk();

			if (!batteryOk && this.isForeground) {
				this.builder.setSmallIcon(((NotificationIconResolver) iconResolver).getIcon(13));

				String message = service.getString(StringIds.low_battey_warning);
				this.builder.setContentText(message);
				getNotificationManager().notify(this.notificationId, this.builder.build());
			} else {
				updateTimerNotification();
			}
		}

		public final boolean isNetworkOk() {
			// A missing network monitor counts as failing.
			NetworkMonitor networkMon = ((Session2) controller).networkStatus;
			boolean failing = (networkMon == null) ? true : ((NetworkMonitor) networkMon).isFailing();

			return !failing;
		}

		public void showNoNetworkWarning() {
			// Same pattern as the battery warning, using the network check instead.
			boolean networkOk = isNetworkOk();

			if (!networkOk && this.isForeground) {
				this.builder.setSmallIcon(((NotificationIconResolver) iconResolver).getIcon(13));

				String message = service.getString(StringIds.no_network_connection);
				this.builder.setContentText(message);
				getNotificationManager().notify(this.notificationId, this.builder.build());
			} else {
				updateTimerNotification();
			}
		}

		public final boolean isBatteryOk() {
			// A missing battery manager counts as ok; otherwise ok means isActive returns true.
			BatteryManager battery = ((Session2) controller).getBatteryManager();
			boolean batteryOk = (battery == null) ? true : ((BatteryManager)battery).isActive();

			return batteryOk;
		}

		/**
		 * Recomputes everything from the session on each call: it walks the active tickets, picks
		 * between a custom message and the countdown, and then either enters the foreground or
		 * leaves it.
		 */
		public final void updateTimerNotification() {
			// Clear the timestamp
			this.builder.setWhen(0);

			// The ticker shows text only on the first update after creation or after an idle
			// period (see the reset at the end). On the very first call, text is still null.
			if (this.firstUpdate) {
				this.firstUpdate = false;
				this.builder.setTicker(this.text);
			} else {
				this.builder.setTicker(null);
			}

			// Find the ticket with the maximum remaining time and count the active tickets
			long maxRemaining = 0;
			boolean hasActive = false;
			int participantCount = 0;
			int priorityTotal = 0;
			int rankTotal = 0;

			// Without a controller all totals stay at zero and hasActive stays false, so the idle
			// branch runs.
			if (controller != null) {
				if (((Session2)controller).active) {
					BrirotoService.isActive();
				}
				long currentTime = ((Session2)controller).getServerTime();
				HistoryManager account = ((Session2)controller).getHistoryManager();

				if (account != null) {
					// Examine the tickets in the history
					for(Object t : ((Session2)controller).getHistoryManager().tickets.toArray()){
						app.sync.Ticket ticket = (app.sync.Ticket)t;
						
						// Disabled tickets, and tickets the history manager reports as inactive at
						// the server time, are skipped.
						if (ticket.isDisabled() || !((HistoryManager)account).isTicketActive(ticket, currentTime)) {
							continue;
						} else {
							long endTime = ticket.endTime;
							// Clamped at zero. Example: endTime 10000 and currentTime 4000 give
							// 6000, while an endTime in the past gives 0 and the ticket is not
							// counted.
							long remaining = (endTime > currentTime) ? (endTime - currentTime) : 0;

							if (remaining > 0) {
								hasActive = true;
								participantCount += 1;

								int priority = 0;
								int rank = 0;

								// Sums priority and rank over the ticket's records. priorityTotal
								// later picks the icon, clamped to 9 by iconForCount.
								for(Object c : ticket.records.toArray()){
									ShareTarget contact = (ShareTarget) c;

									priority += contact.priority;
									rank += contact.rank;
								}

								priorityTotal += priority;
								rankTotal += rank;
							}

							// Save statistics for tickets not yet ended
							if (remaining > maxRemaining) {
								ticket.getDuration();
								maxRemaining = remaining;
							}
						}
					}
				}
			}

			if (hasActive) {
				// Check for custom message to show
				boolean showNotif = true;
				RuleFilter config = ((Session2)controller).config.store;
				StringUtils.prepareKey("g.notifMsg");
				// A non-empty "g.notifMsg" in the config replaces the countdown with the app name
				// and that text. The timer is stopped, and text is set to empty so the ticker
				// shows nothing.
				String custom = ((JsonValue)config).getString("g.notifMsg");

				if (!StringUtils.isEmpty(custom)) {
					showNotif = false;
					this.cancelTimer();
					this.builder.setSmallIcon(iconForCount(0));
					this.text = "";
					String appName = DeviceInfo.getAppName(service);
					builder.setContentTitle(appName);
					this.builder.setContentText(custom);
				}

				if (showNotif) {
					// Update the notification
					this.builder.setSmallIcon(iconForCount(priorityTotal));
					// The countdown restarts from maxRemaining on every refresh and ticks every
					// 1000 ms. Each tick rewrites only the title.
					this.text = service.getString(StringIds.remaining_title, StringUtils.formatDuration(service, maxRemaining, true));

					this.cancelTimer();
					this.timer = new RemainingTimeCountDown(this, maxRemaining, 1000);
					this.timer.start();

					// The details string is formatted with priorityTotal first and rankTotal
					// second.
					String details = String.format(service.getString(StringIds.remaining_details), priorityTotal, rankTotal);
					this.builder.setContentText(details);
					getNotificationManager().notify(this.notificationId, this.builder.build());
				}
			}

			// Add in any live warnings to the notification
			if (hasActive) {
				try {
					// Posting again here also covers the custom-message path, which does not post
					// above. startForeground is called only on the first transition into the
					// active state.
					getNotificationManager().notify(this.notificationId, this.builder.build());

					 if (!this.isForeground) {
						 this.isForeground = true;
						 ForegroundServiceCompat.startForegroundCompat(service, this.notificationId, this.builder.build());
					 }

					// The battery warning takes precedence over the network warning. Because
					// isForeground is already true and the check has just failed, the warning
					// method posts directly instead of calling back into this method.
					if (!isBatteryOk()) {
						showLowBatteryWarning();
					} else if (!isNetworkOk()) {
						showNoNetworkWarning();
					}
				} catch (Exception e) {
					Log2.logThrowable(e, false);
				}
			} else {
				// With no active ticket the timer stops, the notification is removed, and the
				// service leaves the foreground state.
				this.cancelTimer();
				getNotificationManager().cancel(this.notificationId);
				this.isForeground = false;

				// Leave the foreground state through whichever Service API is available
				if (service != null) {
					ForegroundServiceCompat.lookupMethods();
					// Any Throwable from the reflective call is logged and not rethrown, so the
					// state resets below still run.
					try {
						if (ForegroundServiceCompat.startForegroundMethod != null && ForegroundServiceCompat.stopForegroundMethod != null) {
							Log2.log(1, "Calling newer Service.stopForeground()");
							ForegroundServiceCompat.stopForegroundMethod.invoke(service, true);
						} else if (ForegroundServiceCompat.setForegroundMethod != null) {
							Log2.log(1, "Calling older Service.setForeground(false)");
							ForegroundServiceCompat.setForegroundMethod.invoke(service, false);
						}
					} catch (Throwable t) {
						Log2.logThrowable(t, false);
					}
				}
				 // Resetting these makes the next active period show the ticker text again.
				 this.firstUpdate = true;
				 this.builder.setTicker(null);
			}
		}
	}

	/**
	 * Counts the longest remaining share down once a second, with the time left as the title of
	 * the foreground notification, and refreshes that notification when the time is up.
	 */
	public class RemainingTimeCountDown extends CountDownTimer {
		public ForegroundNotification owner;

		/**
		 * millisInFuture is the longest remaining time found by updateTimerNotification;
		 * countDownInterval is 1000 there.
		 */
		public RemainingTimeCountDown(ForegroundNotification owner, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.owner = owner;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			this.owner.builder.setContentTitle(service.getString(StringIds.remaining_title, StringUtils.formatDuration(service, millisUntilFinished, true)));
			getNotificationManager().notify(this.owner.notificationId, this.owner.builder.build());
		}

		@Override
		public void onFinish() {
			refreshForegroundNotification();
		}
	}

	public class ExpiringNotification extends BaseNotification implements Event  {
		/**
		 * Posts from the constructor. An empty ticket ID returns before registering or posting,
		 * but a notification ID has still been consumed from the counter.
		 */
		public ExpiringNotification(Ticket ticket, long notifTime) {
			try {
				String ticketId = ((app.sync.Ticket)ticket).ticketId;
				if (StringUtils.isEmpty(ticketId)) {
					return;
				}
				ticket.addListener(this);

				String action = (String)BrirotoNotifier.this.service.getText(StringIds.arrived_at_destination);

				this.builder.setTicker(action);
				this.builder.setSmallIcon(((NotificationIconResolver) iconResolver).getIcon(10));
				this.builder.setWhen(notifTime);
				this.builder.setAutoCancel(true);
				this.builder.setOnlyAlertOnce(true);

				this.builder.setDefaults(4);
				long[] pattern = { 0, 50, 30, 50, 70, 50, 30, 50 };
				this.builder.setVibrate(pattern);

				Intent intentExpire = new Intent(service, BrirotoService.class);
				// The action string carries JSON with the ticket ID and the notification ID. The
				// content and delete intents both use request code 4 but have different actions,
				// so they do not replace each other.
				intentExpire.setAction("{\"BRIROTO_ACTION\":\"expire\",\"tid\":\"" + ticketId + "\",\"nid\":" + this.notificationId + "}");
				this.builder.setContentIntent(getServicePendingIntent(service, intentExpire, 4));

				Intent intentClear = new Intent(service, BrirotoService.class);
				intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"tid\":\"" + ticketId + "\",\"nid\":" + this.notificationId + "}");
				this.builder.setDeleteIntent(getServicePendingIntent(service, intentClear, 4));

				this.builder.setContentTitle(action);
				this.builder.setContentText(service.getString(StringIds.click_to_expire));
				this.builder.setCategory("event");

				BrirotoNotifier.this.getNotificationManager().notify(this.notificationId, this.builder.build());
			} catch(Exception e) {
				Log2.logThrowable(e, false);
			}
		}

		@Override
		public void onEvent(EventSource o, int event, int flags, Object data) {
			if (4 == event) {
				if ((2 & flags) != 0) {
					try {
						Ticket ticket = (Ticket)data;
						
						ticket.removeListener(this);
						this.cancel2();
					} catch(Throwable t) {
						// Ignored
					}
				}
			}
		}
	}

	public class SimpleNotification extends BaseNotification {
		/**
		 * Posts immediately, with the caller's request code for the content intent;
		 * GroupInviteNotification passes 2.
		 */
		public SimpleNotification(String title, String details, int requestCode) {
			try {
				this.builder.setTicker(title);
				this.builder.setSmallIcon(((NotificationIconResolver) iconResolver).getIcon(12));
				this.builder.setWhen(System.currentTimeMillis());
				this.builder.setAutoCancel(true);
				this.builder.setOnlyAlertOnce(true);

				this.builder.setDefaults(4);
				long[] pattern = { 0, 50, 30, 50, 70, 50, 30, 50 };
				this.builder.setVibrate(pattern);

				Intent intent = BrirotoService.createNotificationIntent(service);
				this.builder.setContentIntent(getServicePendingIntent(service, intent, requestCode));

				this.builder.setCategory("msg");

				this.builder.setContentTitle(title);
				this.builder.setContentText(details);
				getNotificationManager().notify(this.notificationId, this.builder.build());
			} catch (Exception exc) {
				Log2.logThrowable(exc, false);
			}
		}
	}

	public class EventNotification extends BaseNotification {
		/**
		 * This override is what the base constructor uses, so these notifications go to their own
		 * channel.
		 */
		public String getChannelId() {
			return "briroto_user_msg_channel";
		}
		
		/**
		 * Posts immediately with the full content as big text. The content and delete intents both
		 * use request code 6.
		 */
		public EventNotification(String content){
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(content);
			String appName = getAppName(service);
			style.setBigContentTitle(appName);
			Intent intent = BrirotoService.createNotificationIntent(service);
			this.builder.setContentIntent(getServicePendingIntent(service, intent, 6));
			Intent intentClear = new Intent(service, BrirotoService.class);
			intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"nid\":" + this.notificationId + "}");
			this.builder.setDeleteIntent(getServicePendingIntent(service, intentClear, 6));
			
			this.builder.setAutoCancel(true);
			this.builder.setStyle(style);
			this.builder.setContentTitle(appName);
			this.builder.setContentText(content);
			this.builder.setVibrate(new long[]{ 0, 50, 30, 50, 70, 50, 30, 50 });
			this.builder.setSmallIcon(DrawableResources.notification_00);
			this.builder.setCategory("event");

			NotificationManagerCompat.from(service).notify(this.notificationId, this.builder.build());
		}
		
		/**
		 * When labelRes is 0, the non-localized label is used; otherwise the label is loaded from
		 * resources.
		 */
		public final String getAppName(Context context){
			ApplicationInfo ai = context.getApplicationInfo();
			int iLabelRes = ai.labelRes;
			String sApplicationName = iLabelRes==0?ai.nonLocalizedLabel.toString():context.getString(iLabelRes);
			return sApplicationName;
		}
	}

	public class BrirotoReceivedNotification extends BaseNotification {
		/**
		 * The title is the sender's nickname and the text is a fixed string; the content intent
		 * uses request code 1.
		 */
		public BrirotoReceivedNotification(SortableItem userObj) {
			Intent intent = BrirotoService.createNotificationIntent(service);
			PendingIntent noopIntent = getServicePendingIntent(service, intent, 1);
			String decription = ((TicketSync)userObj.getUser()).nickname;
			String title = service.getString(StringIds.briroto_was_received);

			this.builder.setContentTitle(decription);
			this.builder.setContentText(title);
			this.builder.setLocalOnly(true);
			this.builder.setAutoCancel(true);
			this.builder.setContentIntent(noopIntent);
			this.builder.setSmallIcon(DrawableResources.notification_received);

			this.builder.setCategory("msg");

			NotificationManagerCompat.from(service).notify(this.notificationId, this.builder.build());
		}
	}

	public class GroupInviteNotification extends SimpleNotification {
		public GroupInviteNotification() {
			super(service.getString(StringIds.group_invitation_was_received), service.getString(StringIds.click_to_view), 2);
		}
	}
	
	public class RequestNotification extends BaseNotification   {
		/**
		 * The request is stored in the static BrirotoService.pendingRequests under its key. The
		 * reply intent carries only that key as an extra, so the service looks up the request
		 * there.
		 */
		public RequestNotification(SortableItem msgObj) {
			ExpiringRecord request = (ExpiringRecord)msgObj.getTicket();
			Intent intent = BrirotoService.createNotificationIntent(service);
			PendingIntent noopIntent = getServicePendingIntent(service, intent, 3);

			this.builder.setContentTitle(((TicketSync)msgObj.getUser()).nickname);
			this.builder.setContentText(service.getString(StringIds.request_was_received));

			this.builder.setContentIntent(noopIntent);
			this.builder.setSmallIcon(DrawableResources.notification_received);

			this.builder.setCategory("msg");

			Context ctx = service;
			Intent replyIntent = new Intent(BrirotoService.instance, BrirotoService.class);
			replyIntent.setPackage(ctx.getPackageName());
			replyIntent.setAction("{\"BRIROTO_ACTION\":\"request_response\"}");
					
			if (BrirotoService.pendingRequests == null) {
				BrirotoService.pendingRequests = new HashMap<String, ExpiringRecord>();
			}
			BrirotoService.pendingRequests.put(((app.sync.Ticket) request).key, request);
			replyIntent.putExtra("PENDING_REQUEST", ((app.sync.Ticket) request).key);

			// The request code is the counter's current value, which is the ID the next
			// notification will take; it is read here without being incremented.
			PendingIntent pendingReplyIntent = PendingIntent.getService(service,
				nextRequestId, replyIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			int icon = DrawableResources.glogo_v2;
			String title = service.getString(StringIds.reply_with_a_briroto);
			// The action has no remote inputs; it allows generated replies and shows a user interface.
			NotificationCompat.Action action = new NotificationCompat.Action.Builder(icon, title, pendingReplyIntent).build();
			Bitmap backgroundImage = BitmapFactory.decodeResource(service.getResources(), DrawableResources.bg_wru);
			// The Wear extension carries the reply action and, when it decodes, the background image.
			NotificationCompat.WearableExtender wearable = new NotificationCompat.WearableExtender();
			wearable.addAction(action);
			wearable.setBackground(backgroundImage);

			// Must be applied before the build below, or the extension bundle is not included in the
			// notification.
			this.builder.extend(wearable);

			// The notification is built after the wearable extension has been applied.
			NotificationManagerCompat.from(service).notify(this.notificationId, this.builder.build());
		}
	}

	/**
	 * Stores and displays the messages of one conversation,
	 * updating the notification as messages arrive.
	 */
	public class MessageNotification extends BaseNotification {
		/**
		 * Equal to the message type; cancel2 uses it to remove this entry from
		 * messageNotifications.
		 */
		public String conversationKey;
		/**
		 * events feeds MessagingStyle on Android N and above; pendingMessages feeds the big-text
		 * form below N.
		 */
		public Vector<NotificationCompat.MessagingStyle.Message> events = new Vector<NotificationCompat.MessagingStyle.Message>();
		public Vector<Message> pendingMessages = new Vector<Message>();
		@Override
		public String getChannelId() {
			return "briroto_message_channel";
		}
		
		/**
		 * The first message is posted right away through addMessage.
		 */
		public MessageNotification(Message msgObj) {
			Message message = (Message)msgObj;

			this.conversationKey = message.type;
			this.addMessage(message);
		}

		/**
		 * Add a Message to the conversation
		 *  @param msgObj
		 * 			The Message Object
		 */
		public void addMessage(Message msgObj) {
			// Below N the body is rebuilt from every pending message, joined by newlines, with the
			// trailing newline removed. Example: "a" and "b" give "a\nb". The title is the local
			// user's nickname and the text is the latest message.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				this.pendingMessages.add(msgObj);

				StringBuilder bodyText = new StringBuilder();
				for(Message item : this.pendingMessages){
					Message msg = (Message) item;
					bodyText.append(msg.text + '\n');
				}

				bodyText.deleteCharAt(bodyText.length() - 1);

				NotificationCompat.BigTextStyle oldStyle = new NotificationCompat.BigTextStyle();
				oldStyle.bigText(bodyText);

				Message latest = (Message) msgObj;
				String description = ((TicketSync)((Session2) controller).getUserManager().localUser).nickname;

				oldStyle.setBigContentTitle(description);
				// The content intent opens the latest message by its ID and carries this
				// notification's ID.
				Intent intent = BrirotoService.createCardMessageIntent(service, latest.id, this.notificationId);
				this.builder.setContentIntent(getServicePendingIntent(service, intent, 5));
				Intent intentClear = new Intent(service, BrirotoService.class);

				intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"nid\":" + this.notificationId + "}");
				this.builder.setDeleteIntent(getServicePendingIntent(service, intentClear, 5));
				this.builder.setLocalOnly(true);
				this.builder.setAutoCancel(true);

				this.builder.setStyle(oldStyle);

				description = ((TicketSync)((Session2) controller).getUserManager().localUser).nickname;
				String title = ((Message) pendingMessages.lastElement()).text;
				this.builder.setContentTitle(description);
				this.builder.setContentText(title);
				this.builder.setSmallIcon(DrawableResources.notification_received);

				NotificationManagerCompat.from(service).notify(this.notificationId, this.builder.build());
			} else {
				// On N and above a new MessagingStyle is built from the whole stored history on
				// each message, then posted under the same ID.
				Message latest = (Message) msgObj;
				this.events.add(new NotificationCompat.MessagingStyle.Message(latest.text, latest.time, latest.label));

				NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(((TicketSync)((Session2) controller).getUserManager().localUser).nickname);
				for(NotificationCompat.MessagingStyle.Message event : this.events) {
					style.addMessage(event);
				}

				Intent intent = BrirotoService.createCardMessageIntent(service, latest.id, this.notificationId);
				PendingIntent noopIntent = getServicePendingIntent(service, intent, 5);
				Intent intentClear = new Intent(service, BrirotoService.class);

				intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"nid\":" + this.notificationId + "}");
				this.builder.setContentIntent(noopIntent);
				this.builder.setDeleteIntent(getServicePendingIntent(service, intentClear, 5));
				this.builder.setLocalOnly(true);
				this.builder.setAutoCancel(true);

				this.builder.setStyle(style);

				this.builder.setVibrate(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 });
				this.builder.setSmallIcon(DrawableResources.notification_received);
				this.builder.setCategory("msg");

				NotificationManagerCompat.from(service).notify(this.notificationId, this.builder.build());
			}
		}

		@Override
		public void cancel2(){
			super.cancel2();
			this.events.clear();
			this.pendingMessages.clear();
			messageNotifications.remove(this.conversationKey);
		}
	}
}
