package app.sync;

import app.device.SortableVector;
import app.location.api.Component;
import java.util.Comparator;

public class Route
implements Component {
	public long timestamp;
	public ExpiringRecord source;
	public String title;
	public SortableVector<Waypoint> waypoints;
	public String description;
	public String origin;
	public String destination;

	/**
	 * Creates the list on first use. Returns the waypoint with this index or appends a new one, so
	 * the list stays in insertion order.
	 */
	public final Waypoint findOrAddWaypoint(int index) {
		if (waypoints == null) {
			waypoints = new SortableVector<>();
		}
		Waypoint waypoint;
		for (int i = 0, c = waypoints.size(); i < c; i++) {
			waypoint = waypoints.elementAt(i);
			if (waypoint.index == index) {
				return waypoint;
			}
		}
		waypoint = new IndexedWaypoint(index);
		waypoints.addElement(waypoint);
		return waypoint;
	}
	public static class IndexedWaypoint
	extends Waypoint {
		public IndexedWaypoint(int index) {
			this.index = index;
		}
		public static class IndexComparator
		implements WaypointOrder {
			public IndexComparator() {}
			@Override
			public int compare(Waypoint w, Waypoint w2) {
				// Ascending by index. The subtraction assumes indices far from the int limits.
				return (w.index - w2.index);
			}
		}
		public static interface WaypointOrder
		extends Comparator<Waypoint> {}
	}
	public static class Waypoint
	implements Component {
		public int index;
		public String label;
		public String street;
		public String town;
	}
}
