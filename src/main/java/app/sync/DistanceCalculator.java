package app.sync;

import app.location.api.Coordinates;
import app.location.api.RuleFilter;

/**
 * One location fix: time, coordinates and the optional measures (NaN when the source gave none),
 * with the great-circle distance to other coordinates.
 */
public class DistanceCalculator implements TicketAction, Cloneable
{
	/** Mean earth radius in metres. */
	public static final double EARTH_RADIUS = 6371009.0;

	public long timestamp;
	public double lat;
	public double lng;
	public float speed;
	public float bearing;
	public float altitude;
	public float accuracy;
	public float altitudeAccuracy;

	public DistanceCalculator()
	{
		this(0L, Double.NaN, Double.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
	}

	public DistanceCalculator(long timestamp, double lat, double lng, float speed, float bearing, float altitude, float accuracy, float altitudeAccuracy)
	{
		this.timestamp = timestamp;
		this.lat = lat;
		this.lng = lng;
		this.speed = speed;
		this.bearing = bearing;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.altitudeAccuracy = altitudeAccuracy;
	}

	/**
	 * Metres along the earth's surface between two points given in degrees (haversine).
	 */
	public static double distance(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2.0 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
	}

	public double distanceTo(Coordinates other)
	{
		return distance(this.lat, this.lng, other.latitude(), other.longitude());
	}

	@Override
	public boolean hasFix()
	{
		return !Double.isNaN(this.lat) && !Double.isNaN(this.lng);
	}

	/**
	 * True for a latitude within ±90 and a longitude within ±180 degrees; NaN is neither.
	 */
	public static boolean isValidCoordinate(double lat, double lng)
	{
		return (lat >= -90.0) && (lat <= 90.0) && (lng >= -180.0) && (lng <= 180.0);
	}

	@Override
	public double latitude()
	{
		return this.lat;
	}

	@Override
	public double longitude()
	{
		return this.lng;
	}

	public boolean hasSpeed()
	{
		return !Float.isNaN(this.speed);
	}

	public void setSpeed(float speed)
	{
		this.speed = speed;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * The direction of travel in degrees, NaN when unknown.
	 */
	public float getHeading()
	{
		return this.bearing;
	}

	@Override
	public Object clone()
	{
		return new DistanceCalculator(this.timestamp, this.lat, this.lng, this.speed, this.bearing, this.altitude, this.accuracy, this.altitudeAccuracy);
	}

	/**
	 * Writes the time, the coordinates and each measure that is known.
	 */
	@Override
	public void writeTo(RuleFilter rule, int priority)
	{
		JsonValue node = (JsonValue)rule;
		node.putLong("ts", this.timestamp);
		node.putDouble("lat", this.lat);
		node.putDouble("lng", this.lng);
		putMeasure(node, "sp", this.speed);
		putMeasure(node, "hd", this.bearing);
		putMeasure(node, "alt", this.altitude);
		putMeasure(node, "hac", this.accuracy);
		putMeasure(node, "vac", this.altitudeAccuracy);
	}

	/**
	 * Reads what writeTo wrote; a measure that is absent stays unknown (NaN).
	 */
	@Override
	public void readFrom(RuleFilter rule)
	{
		JsonValue node = (JsonValue)rule;
		this.timestamp = node.getLong("ts");
		this.lat = node.getDouble("lat");
		this.lng = node.getDouble("lng");
		this.speed = getMeasure(node, "sp");
		this.bearing = getMeasure(node, "hd");
		this.altitude = getMeasure(node, "alt");
		this.accuracy = getMeasure(node, "hac");
		this.altitudeAccuracy = getMeasure(node, "vac");
	}

	public static void putMeasure(JsonValue node, String key, float value)
	{
		if (!Float.isNaN(value)) {
			node.putDouble(key, value);
		}
	}

	public static float getMeasure(JsonValue node, String key)
	{
		return node.hasKey(key) ? (float)node.getDouble(key) : Float.NaN;
	}
}
