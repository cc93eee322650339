package app.sync;

import app.device.SortableVector;
import app.location.api.Component;
import java.util.Comparator;

public class Route
implements Component {
	public long timestamp;
	public ExpiringRecord ticket;
	public String title;
	public SortableVector<Waypoint> recipients;
	public String destinationType;
	public String destinationAddress;
	public String destinationName;

	/**
	 * Creates the list on first use. Returns the waypoint with this index or appends a new one, so
	 * the list stays in insertion order.
	 */
	public final Waypoint findOrAddWaypoint(int index) {
		if (recipients == null) {
			recipients = new SortableVector<>();
		}
		Waypoint waypoint;
		for (int i = 0, c = recipients.size(); i < c; i++) {
			waypoint = recipients.elementAt(i);
			if (waypoint.index == index) {
				return waypoint;
			}
		}
		waypoint = new IndexedWaypoint(index);
		recipients.addElement(waypoint);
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
		public String type;
		public String address;
		public String name;
	}
}
