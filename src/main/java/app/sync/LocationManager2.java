package app.sync;

import app.device.BatteryMonitor;
import app.device.DeviceInfo;
import app.device.SortableVector;
import app.device.StringUtils;
import app.core.Event;
import app.core.EventSource;
import app.location.api.Collector;
import app.location.api.ItemCollection;
import app.location.api.ItemFilter;
import app.location.api.Position;
import app.location.api.Session;
import app.location.api.Tracker;
import java.util.Vector;

/**
 * Takes fixes from a Tracker provider, filters them, and hands accepted ones to the session on the
 * main handler thread.
 */
public class LocationManager2
implements CompositeSource, app.location.api.Listener {
	public BatteryListener manager;
	public EventBus base;
	
	public Collector tracker;
	public Tracker provider;
	public SortableVector<ItemFilter> profileList;
	public int profileIndex;
	public ItemFilter profile;
	public Position lastLocation;
	public MapHost owner;
	public EventHandler eventHandler;
	public ServerClock clock;
	public double maxAccuracy;
	public int pendingCount = 0;
	public boolean started;
	public boolean filterLocations = true;
	public boolean hasFix = false;
	public int state = 1;
	
	public LocationManager2() {
		StringUtils.trace("LocationManager");
		base = new EventBus("LocationManager");
		initialize();
		// Matches the lowest value updateAccuracy can produce.
		maxAccuracy = 200;
	}
	/**
	 * A null provider is ignored. The old provider is stopped and detached before the new one is
	 * attached, and the new one is only restarted if the manager was running.
	 */
	public void setProvider(Tracker provider) {
		if (provider == null) { return; }
		// Read before stopListening clears started, so a running manager restarts on the new
		// provider.
		boolean start = started;
		if (this.provider != null) {
			stopListening(false);
			this.provider.addListener(null);
		}
		this.provider = provider;
		this.provider.stop();
		StringUtils.checkOwner(this);
		this.provider.addListener(this);
		// Forced so the new provider gets the current profile even when the index is unchanged.
		// Does nothing while profileList is empty.
		updateProfile(true);
		if (start) { this.start(); }
	}
	/**
	 * Calling this twice has no further effect. lastLocation is cleared by every stopListening, so
	 * only a fix kept while running is replayed.
	 */
	public final void start() {
		if (started) { return; }
		started = true;
		Log2.log(3, "[LocationManager] Started");
		provider.start();
		// Add last fix Position if available
		tracker.setPosition(lastLocation);
	}
	/**
	 * Reset the location manager
	 */
	public void resume() {
		DeviceInfo.getPlatformName();
		// A stopped manager stays stopped. Only a running one is cycled.
		if (started) {
			stopListening(false);
			start();
		}
	}
	public final void initialize() {
		profileList = new SortableVector<>();
		// -1 never equals a chosen index, so the first updateProfile always applies a profile.
		profileIndex = -1;
		profile = null;
	}
	/**
	 * Stop the location provider
	 *
	 * @param notify If true, dispatch a stop event
	 */
	public final void stopListening(boolean notify) {
		// Clearing lastLocation and hasFix makes the next fix be checked for age instead of
		// against a previous position.
		if (!started) { return; }
		started = false;
		Log2.log(3, "[LocationManager] Stopped");
		provider.stop();
		lastLocation = null;
		hasFix = false;
		if (notify) {
			onEvent(this.owner, 8, 512, null);
		}
	}
	// Public Methods ///////////////////////////////////
	@Override
	public boolean addListener(Event any) {
		return base.addListener(any);
	}
	@Override
	public boolean removeListener(Event any) {
		return base.removeListener(any);
	}
	public final void applyState(boolean forcePoll) {
		// Without a profile, an inactive session gives 1 and an active session gives 0.
		int profileState = (profile != null)
		? ((ProxyStatus)profile).state
		// Without a profile, the state follows the session activity
		: (!((Session2)owner).active ? 1 : 0);
		// && binds tighter than ||, so forcePoll alone starts the provider while the battery
		// listener is active. Anything else stops it and dispatches the stop event.
		if (((BatteryManager) manager).isActive() && (profileState == 0 && pendingCount > 0 || forcePoll)) {
			start();
		} else {
			stopListening(true);
		}
	}
	public Tracker getProvider() {
		return provider;
	}
	public void onLocation(Position position) {
		hasFix = true;
		processLocation(position, isValidLocation(position));
	}
	@Override
	public void onEnter(Session service) {
		if (owner != null) {
			onEvent(owner, 8, 16, service);
		}
	}
	@Override
	public void onExit(Session service) {
		if (owner != null) {
			onEvent(owner, 8, 32, service);
		}
	}

	public void setState(int state) {
		// Repeating the current state dispatches nothing. Any value other than 2, 3 or 4 is
		// reported as "undetermined".
		if (owner == null || state == this.state) { return; }
		this.state = state;
		onEvent(owner, 8, 1, null);
		String name = "undetermined";
		switch(this.state) {
			case 3:
				name = "acquired";
				break;
			case 2:
				name = "denied";
				break;
			case 4:
				name = "error";
				break;
				
		}
		((Session2)owner).diagnostics.addEvent("location", "state", name);
	}
	public void refreshProfile(boolean forcePoll) {
		if (owner == null) { return; }
		applyState(forcePoll);
		updateProfile(false);
	}
	/**
	 * Index 0 by default and 1 for an active session without a ready ticket. With a ready ticket
	 * the index is 2 or 3. profileList must hold an entry for every index up to 3.
	 */
	public void updateProfile(boolean force) {
		if (profileList.size() == 0) { return; }
		int newIndex = 0;
		HistoryManager g = ((Session2)owner).getHistoryManager();
		if (g.hasReadyTicket(false)) {
			if (((Session2)owner).jobQueue.postRateIsHigh) {
				StringUtils.trace("g.accStLw");
				boolean locationLocked = ((JsonValue)((Session2)owner).config.store).getBoolean("g.accStLw") &&
						((Session2)owner).getHeartbeat().attached;
				newIndex = (locationLocked) ? 2 : 3;
			} else {
				// Use high profile if plugged
				StringUtils.trace("g.accPlgHg");
				newIndex = (((JsonValue)((Session2)owner).config.store).getBoolean("g.accPlgHg") &&
						((BatteryMonitor)((Session2)owner).getBatteryManager().getState()).plugged) ? 3 : 2;
				if ( ((Session2)owner).active && pendingCount > 0) {
					newIndex = 3;
				}
			}
		} else if (((Session2)owner).active) {
			newIndex = 1;
		}
		// force re-applies the profile and re-sends events even when the index is unchanged.
		if (newIndex != profileIndex || force) {
			Log2.log(3, "[LocationManager.updateProfile] New profile: " + String.valueOf(newIndex));
			profileIndex = newIndex;
			profile = profileList.elementAt(profileIndex);
			updateAccuracy();
			
			((Session2)owner).diagnostics.addEvent("location", "profile", Long.toString(profileIndex));
			((Session2)owner).getBatteryManager().reportState(null);
			onEvent(owner, 8, 256, profile);
		}
	}
	/**
	 * Apply the current profile to the provider and derive the accepted accuracy from it
	 */
	public final void updateAccuracy() {
		// Uses this.profile, which the caller has already replaced.
		applyState(((Session2)owner).active);
		provider.addFilter(this.profile);
		ItemFilter profile = this.profile;
		double accuracy;
		// A value not above 100 falls back to getMinAccuracy, then to 100. NaN also falls through,
		// because !(NaN > 100) is true. Example: accuracy 150 gives maxAccuracy 300, and accuracy
		// 60 gives 200.
		if (profile != null) {
			accuracy = ((ProxyStatus)profile).accuracy;
			if (!(accuracy > 100.0)) {
				accuracy = ((ProxyStatus)profile).getMinAccuracy();
				if (!(accuracy > 100.0)) {
					accuracy = 100.0;
				}
			}
		} else {
			accuracy = 100.0;
		}
		// Twice the profile accuracy, but never below 200
		maxAccuracy = accuracy <= 100.0 ? 200.0 : 2.0 * accuracy;
	}
	/**
	 * Process a location
	 *
	 * @param position - position reported by provider
	 * @param valid - true if the location passed validation
	 */
	public void processLocation(Position position, boolean valid) {
		if (owner == null) { return; }
		// Location handling must run on the main handler thread. Other threads repost the same
		// arguments and return.
		if (!((Session2)owner).mainHandler.isCurrentThread()) {
			Log2.log(3, "[LocationManager] Worker thread location");
			StringUtils.checkOwner(this);
			((Session2)owner).mainHandler.handler.post(new LocationTask(this, position, valid));
			return;
		}
		((Session2)owner).getWorkQueue().flushDelayed(false);
		if (valid) {
			boolean lowTrace = 2 >= Log2.minFileLevel;
			boolean consoleTrace = 2 >= Log2.consoleLevel;
			if (lowTrace || consoleTrace) {
				Log2.writeLines(2, lowTrace, consoleTrace, new StringBuilder(80)
						.append("\n[Location] ts:").append(((DistanceCalculator)position).timestamp)
						.append(" lat:").append(position.latitude())
						.append(" lng:").append(position.longitude())
						.append(" sp:").append(((DistanceCalculator)position).speed)
						.append(" hd:").append(((DistanceCalculator)position).getHeading())
						.append(" alt:").append(((DistanceCalculator)position).altitude)
						.append(" hac:").append(((DistanceCalculator)position).accuracy));
			}
					
					lastLocation = position;
					tracker.setPosition(lastLocation);
					Session2 s = (Session2)owner;
					long currentTime = s.serverClock.serverTime();
					if (!s.active) {
						s.getHistoryManager().updateStates(currentTime);
					}
					boolean foreground = s.active;
					if (foreground) {
						TicketProtocol network = s.getMessageDispatcher();
						network.locations.entries.addLast(position);
						int c = network.locations.size();
						// 172800000 ms is 48 hours of queued locations.
						long expire = 172800000L;
						if (network.locations.removeExpired(currentTime, false, expire)) {
							// The count taken before removal includes the position just added, so
							// it is lost too if already expired.
							int lost = c - network.locations.size();
							StringUtils.trace("[ServerPost.addLocation] Locations were lost: ");
							Log2.log(4, "[ServerPost.addLocation] Locations were lost: " + Long.toString(lost));
						}
						long waitTime = currentTime - network.lastSyncTime;
						if (!((Session2)network.context).active) {
							StringUtils.trace("[ServerPost.addLocation] last posted:");
							Log2.log(3, "[ServerPost.addLocation] last posted:" + Long.toString(waitTime));
						}
						// Queued locations go out once a post rate period ("g.ptRtPrd") has passed.
						if (waitTime >= ((JsonValue)s.config.store).getLong("g.ptRtPrd")) {
							network.postLocations();
						}
					} else {
						// In the background, queued locations are posted right away instead of
						// waiting for the next sync.
						s.getLocationManager().refreshProfile(false);
						if (s.getMessageDispatcher().locations.size() > 0) {
							s.getMessageDispatcher().postLocations();
						}
					}
					UserManager manager = s.getUserManager();
					boolean service = s.active && foreground;
					((TicketSync) manager.localUser).location = position;
					
					boolean full = service;
					// 8448 is 8192 + 256. The extra bit is set only when the session is both
					// active and in the foreground.
					int flags = (full) ? 8448 : 256;
					
					if (foreground) {
						long t = ((Session2) manager.context).getServerTime();
						long expire = ((Session2) manager.context).config.getMaxTicketDuration();
						int i = 0;
						((LocationList) ((Ticket) manager.rootItem).locations).addLocation(position, t);
						((LocationList) ((Ticket) manager.rootItem).locations).removeExpired(t, false, expire);
						if (full) {
							manager.rootItem.onEvent(manager.context, 4, 128, manager.rootItem);
						}
						Vector list = ((Session2) manager.context).getHistoryManager().tickets;
						for (int c = list.size(); i < c; i++) {
							Ticket ticket = (Ticket)list.elementAt(i);
							// Stop at the first inactive or hidden ticket
							if (!ticket.isActive() || !ticket.isVisible()) { break; }
							((LocationList) ticket.locations).addLocation(position, t);
							((LocationList) ticket.locations).removeExpired(t, false, expire);
							if (full) {
								ticket.onEvent(manager.context, 4, 128, ticket);
							}
						}
					}
					manager.context.onEvent(manager.context, 1, flags, null);
					
					s.networkStatus.markOnline();
					
		} else { // Invalid location
			Session2 s = (Session2)owner;
			if (!s.active) {
				// We should still try refreshing the profile
				s.getLocationManager().refreshProfile(false);
			}
		}
	}
	/**
	 * Validate a location against the current position
	 *
	 *  @param position New location
	 *  @return True if location is valid
	 */
	public final boolean isValidLocation(Position position) {
		if (position == null) { return false; }
		if (!position.hasFix()) { return false; }
		// With filtering off, the fix keeps the provider timestamp and speed, because the
		// adjustments below are skipped.
		if (!filterLocations) { return true; }
		long t = clock.serverTime();
		if (hasFix) {
			if (lastLocation != null) {
				int newAccuracy = (int)((DistanceCalculator)position).accuracy;
				double delta = ((DistanceCalculator)position).distanceTo(lastLocation);
				// Accuracy alone rejects a fix only when it is worse than maxAccuracy and lies
				// within the two accuracy radii. Example: accuracy 300 and last 50 with
				// maxAccuracy 200, at 320 m, is rejected. At 400 m it passes.
				boolean accProx = delta < (newAccuracy + (int)((DistanceCalculator)lastLocation).accuracy);
				if ( (newAccuracy > maxAccuracy) && accProx) {
					Log2.log(3, "[LocationManager] Bad location (hacc)");
					return false;
				}
				// lastLocation.timestamp was rewritten to server time, so both ends use the same
				// clock. A fix in the same millisecond gives infinite speed and is rejected,
				// unless the distance is also zero.
				double speed = delta*1000/(t-((DistanceCalculator)lastLocation).timestamp);
				if (speed > 357.6319885253906) {
					Log2.log(3, "[LocationManager] Bad location (cspeed)");
					return false;
				}
			}
		} else {
			// 60 * 30000 ms is 30 minutes.
			long tdelta = 60*(1000*30);
			long delta = t-((DistanceCalculator)position).timestamp;
			if (delta > tdelta) {
				Log2.log(3, "[LocationManager] Old location");
				return false;
			}
		}
		// Adjust to server time
		((DistanceCalculator)position).setTimestamp(t);
		// Sanity check
		if (((DistanceCalculator)position).speed < 0 || ((DistanceCalculator)position).speed > 357.632F) {
			((DistanceCalculator)position).setSpeed(Float.NaN);
			Log2.log(3, "[LocationManager] Invalid speed");
		}
		return true;
	}
	@Override
	public void setProperty(long key, Object value) {
		base.values.put(key, value);
	}
	@Override
	public ItemCollection<Event> getListeners() {
		return base.listeners;
	}
	@Override
	public void onEvent(EventSource payload, int type, int flags, Object start) {
		StringUtils.checkOwner(this);
		base.dispatch(this, payload, type, flags, start);
	}
	/**
	 * Process a location on the main thread
	 *
	 */
	public static class LocationTask implements Runnable {
		public LocationManager2 owner;
		public Position location;
		public boolean force;
		
		public LocationTask(LocationManager2 owner, Position location, boolean force) {
			this.owner = owner;
			this.location = location;
			this.force = force;
		}
		@Override
		public void run() {
			owner.processLocation(location, force);
		}
	}
	public static class EventHandler
	implements Event {
		public EventHandler() {}
		@Override
		public void onEvent(EventSource payload, int type, int status, Object start) {
			// Only status bit 2 is handled, and the payload must then be a Session2.
			if ( (status&2) != 0) {
				((Session2)payload).updateServiceState();
			}
		}
	}
}
