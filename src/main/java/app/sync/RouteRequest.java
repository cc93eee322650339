package app.sync;

import app.location.api.Component;

/**
 * A route computation that can be polled, compared, rendered and cancelled.
 */
public interface RouteRequest
extends Component {
	public abstract boolean isAvailable();
	public abstract int getStatus();
	public abstract String getMessage();
	public abstract boolean isReady();
	public abstract int compareRoute(RouteRequest r);
	public abstract boolean appendTo(StringBuilder out);
	public abstract boolean update(boolean navigating, int maxStops);

	public abstract void cancel();
}
