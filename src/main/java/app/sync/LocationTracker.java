package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.ThreadBound;
import app.location.api.Collector;
import app.location.api.ItemCollection;
import app.location.api.Observer;
import app.location.api.Position;
import app.location.api.Session;
import java.util.Vector;

/**
 * Tracks pending sessions against the last position and reports arrivals through observer.onEnter.
 * It polls every 5 seconds while a check is scheduled.
 */
public class LocationTracker
implements Collector {
	public Observer observer;
	public Position lastLocation;
	public Runnable pendingCheck;
	public ThreadBound handler;
	public SortableVector<Session> pending;
	public LocationTracker(ThreadBound handler) {
		this.handler = handler;
		pending = new SortableVector<>();
	}
	@Override
	public void addObserver(Observer observer) {
		this.observer = observer;
	}
	/**
	 * Every pending item must be a LocationFix. bearing gets the distance plus accuracy, and speed
	 * keeps the smallest such value. Example: speed 500 sets time to now + 20000 + 400000 ms.
	 */
	public final boolean updateEstimates(Position c) {
		long now = System.currentTimeMillis();
		int c_ = pending.size();
		for (int i = 0; i < c_; i++) {
			LocationFix s = (LocationFix)pending.elementAt(i);
			s.bearing = (float)((DistanceCalculator)c).distanceTo(s);
			if (!Float.isNaN(((DistanceCalculator)c).accuracy)) {
				s.bearing += ((DistanceCalculator)c).accuracy;
			}
			if (s.bearing < s.speed) {
				s.speed = s.bearing;
				long threshold = 20000;
				if (s.time - now > threshold || !s.dirty) {
					s.time = now + threshold + (long)(s.speed/1.25)*1000;
				}
			}
		}
		return dispatchReady(now);
	}
	@Override
	public ItemCollection<Session> getItems() {
		// The caller takes the pending list and a fresh one replaces it. The scheduled poll is
		// cancelled.
		if (pendingCheck != null) {
			handler.handler.removeCallbacks(pendingCheck);
			pendingCheck = null;
		}
		ItemCollection<Session> items = pending;
		pending = new SortableVector<>();
		return items;
	}
	@Override
	public void setPosition(Position position) {
		lastLocation = position;
		if (lastLocation != null) {
			updateEstimates(lastLocation);
		}
	}
	@Override
	public void onResult(ItemCollection<Session> response) {
		int s = ((java.util.Vector<Session>) response).size();
		for (int i = 0; i < s; i++) {
			Session item = ((java.util.Vector<Session>) response).elementAt(i);
			pending.addElement(item);
		}
		if (lastLocation != null) {
			updateEstimates(lastLocation);
		}
		if (pending.size() > 0) {
			schedulePoll();
		}
	}
	@Override
	public void addSession(Session service) {
		pending.addElement(service);
		if (lastLocation != null) {
			updateEstimates(lastLocation);
		}
		if (pending.size() > 0) {
			schedulePoll();
		}
	}
	@Override
	public void removeSession(Session service) {
		pending.removeElement(service);
		// The poll is kept while any session remains pending.
		if (pending.size() == 0 && pendingCheck != null) {
			handler.handler.removeCallbacks(pendingCheck);
			pendingCheck = null;
		}
	}
	/**
	 * Stage i2 needs bearing within 1000 - 135.71428*i2 for 300000 - 42857.145*i2 ms. Stage 0 is
	 * 1000 for 300 s, and stage 7 is about 50 with no wait.
	 */
	public boolean dispatchReady(long time) {
		boolean dispatched = false;
		int c_ = pending.size();
		Vector ready = null;
		for (int i = 0; i < c_; i++) {
			LocationFix s = (LocationFix)pending.elementAt(i);
			if (!s.dirty) {
				int c = 8;
				for (int i2 = 0; i2 < c; i2++) {
					// Later stages need a shorter stay but a closer distance
					float stage = i2;
					long threshold = (long)(300000.0F - 42857.145F * stage);
					if (s.bearing <= 1000.0F - stage * 135.71428F) {
						// 0 marks an unset stage timer, so a time of exactly 0 cannot be stored.
						if (0 == s.history[i2]) {
							// First occurrence of i2 from the history
							s.history[i2] = time;
						}
						long delta = time-s.history[i2];
						if (delta >= threshold) {
							s.dirty = true;
							break;
						}
					} else {
						// Outside arrival box, reset the stage timer
						s.history[i2] = 0;
					}
				}
			}
			// Once dirty, a session closes when its deadline passes or when it has moved 500
			// beyond its closest value.
			if (s.dirty && (s.time <= time || s.bearing >= s.speed + 500.0F)) {
				s.closed = true;
				if (ready == null) {
					ready = new SortableVector<>();
				}
				ready.addElement(s);
				dispatched = true;
			}
		}
		// The observer is called after the scan, so its handlers never see a half-processed list.
		if (ready != null) {
			for (int i = 0, c = ready.size(); i < c; i++) {
				Session s = (Session)ready.elementAt(i);
				if (observer != null) {
					observer.onEnter(s);
				}
			}
		}
		return dispatched;
	}
	public final void schedulePoll() {
		// At most one poll is outstanding. removeSession and getItems null pendingCheck, which
		// stops PollTask from reposting.
		if (pendingCheck == null) {
			StringUtils.checkOwner(this);
			pendingCheck = new PollTask(this);
			handler.handler.postDelayed(pendingCheck, 5000);
		}
	}
	public static class PollTask implements Runnable {
		public LocationTracker owner;
		public PollTask(LocationTracker owner) { this.owner = owner; }
		@Override
		public void run() {
			owner.dispatchReady(System.currentTimeMillis());
			if (owner.pendingCheck != null) {
				owner.handler.handler.postDelayed(owner.pendingCheck, 5000);
			}
		}
	}
}
