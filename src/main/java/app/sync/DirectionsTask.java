package app.sync;

import app.device.StringUtils;
import app.core.Event;
import app.core.EventSource;
import app.location.api.Coordinates;
import app.location.api.ItemCollection;

/**
 * Reports its result once. complete dispatches type 19 with flag 1, and cancel dispatches it with
 * flag 2.
 */
public class DirectionsTask
implements NavListener {

	public EventSource callback;
	public UserSession result;
	public long timeout;
	public Coordinates origin;
	public Coordinates destination;
	public int mode;
	public long startTime;
	public long endTime;
	public EventBus tracer;

	public DirectionsTask(long timeout, Coordinates origin, Coordinates destination, int mode) {
		this.timeout = timeout;
		this.origin = origin;
		this.destination = destination;
		this.mode = mode;
		// The start and end stay 0 until complete is called.
		startTime = 0;
		endTime = 0;

		StringUtils.trace("Directions");
		tracer = new EventBus("Directions");
	}
	/**
	 * Times and result are stored even without a callback. Clearing callback makes later complete
	 * or cancel calls dispatch nothing.
	 */
	public void complete(long start, long end, UserSession route) {
		this.startTime = start;
		this.endTime = end;
		this.result = route;
		if (callback != null) {
			StringUtils.checkOwner(this);
			onEvent(callback, 19, 1, this);
			callback = null;
		}
	}
	public void cancel() {
		if (callback != null) {
			StringUtils.checkOwner(this);
			onEvent(callback, 19, 2, this);
			callback = null;
		}
	}
	@Override
	public boolean removeListener(Event any) {
		return tracer.removeListener(any);
	}
	@Override
	public boolean addListener(Event any) {
		return tracer.addListener(any);
	}
	@Override
	public ItemCollection<Event> getListeners() {
		return tracer.listeners;
	}
	@Override
	public void onEvent(EventSource payload, int type, int flags, Object start) {
		StringUtils.checkOwner(this);
		tracer.dispatch(this, payload, type, flags, start);
	}
	@Override
	public void setProperty(long key, Object value) {
		tracer.values.put(key, value);
	}
}
