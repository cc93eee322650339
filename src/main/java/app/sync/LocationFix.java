package app.sync;

import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.RuleFilter;
import app.location.api.Session;

public class LocationFix implements Session
{
	//Members
	/** Unused flag */
	public boolean closed;
	
	/** Recent history */
	public long[] history;
	
	/** Latitude degree */
	public double lat;
	
	/** Longitude degree */
	public double lng;
	
	/** Radius */
	public double rds;
	
	/** Accuracy */
	public double acc;
	
	/** Identifier */
	public String id;
	
	/** Time */
	public long time;
	
	/** Speed */
	public float speed;
	
	/** Bearing */
	public float bearing;
	
	/** Dirty flag */
	public boolean dirty;
	
	//Const
	/**
	 * Inits to the given fields.
	 */
	public LocationFix(double lat, double lng, double rds, double alt, String cid)
	{
		//Infer
		this.lat = lat;
		this.lng = lng;
		this.rds = rds;
		// acc takes the alt argument, and writeTo and readFrom carry it under the key "acc".
		this.acc = alt;
		this.id = cid;
		this.history = new long[8];
		
		// These start at MAX_VALUE, and neither writeTo nor readFrom touches them.
		this.time     = Long.MAX_VALUE;
		this.speed    = Float.MAX_VALUE;
		this.bearing  = Float.MAX_VALUE;
		this.dirty    = false;
		
		//Infer fields with zeros
		for (int i = 0; i < this.history.length; i++) {
			// Java already zero-fills new arrays, so this loop leaves the contents unchanged.
			this.history[i] = 0L;
		}
	}
	
	//Getters
	/**
	 * Writes the fields into a json value.
	 */
	@Override
	public void writeTo(RuleFilter params, int flags)
	{
		//Write fields
		StringUtils.checkKey("lat");
		((JsonValue)params).putDouble("lat", this.lat);
		((JsonValue)params).putDouble("lng", this.lng);
		((JsonValue)params).putDouble("rds", this.rds);
		((JsonValue)params).putDouble("acc", this.acc);
		if(!StringUtils.isEmpty(this.id))
			((JsonValue)params).putString("id", this.id);
	}
	/**
	 * @return Latitude degree
	 */
	@Override
	public double latitude() {
		return this.lat;
	}
	
	/**
	 * @return Longitude degree
	 */
	@Override
	public double longitude() {
		return this.lng;
	}
	
	/**
	 * @return True when the centre is a valid coordinate
	 */
	@Override
	public boolean hasFix() {
		return DistanceCalculator.isValidCoordinate(this.lat, this.lng);
	}
	
	/**
	 * Same region: another LocationFix with the same id, centre and radius.
	 */
	@Override
	public boolean accept(Component other) {
		if (!(other instanceof LocationFix))
			return false;
		LocationFix that = (LocationFix)other;
		return StringUtils.equal(this.id, that.id) && this.lat == that.lat && this.lng == that.lng
				&& this.rds == that.rds;
	}
	
	//Setters
	/**
	 * Sets the fields from a json value.
	 */
	@Override
	public void readFrom(RuleFilter params)
	{
		StringUtils.checkKey("lat");
		this.lat = ((JsonValue)params).getDouble("lat");
		this.lng = ((JsonValue)params).getDouble("lng");
		this.rds = ((JsonValue)params).getDouble("rds");
		this.acc = ((JsonValue)params).getDouble("acc");
		// An absent id reads back as null and absent numbers as 0.0, since writeTo omits an empty
		// id.
		this.id = ((JsonValue)params).getString("id");
	}
}
