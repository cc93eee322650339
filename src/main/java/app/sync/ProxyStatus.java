package app.sync;

import app.location.api.Component;
import app.location.api.ItemFilter;

/**
 * A location profile: which providers run and how often they report. The server sends one per
 * slot (0 background, 1 foreground, 2 not viewing, 3 viewing); LocationStatus.createRequest
 * gives the defaults.
 */
public class ProxyStatus implements ItemFilter
{
	/** Profile slot, 0 to 3. */
	public int index;
	/** 0 tracks while the session is active, 1 keeps the provider paused. */
	public int state;
	/** Providers: bit 1 network, bit 2 GPS, bit 4 passive. */
	public int priority;
	/** Play-services request priority; 100 is high accuracy. */
	public int type;
	/** Smallest movement in metres between updates. */
	public double score;
	/** Accuracy in metres that fixes should reach. */
	public double accuracy;
	/** Interval between updates in milliseconds. */
	public long count;
	public int limit;
	public boolean enabled;

	public long getCount()
	{
		return this.count;
	}

	/**
	 * The accuracy a fix may have when the profile names none: its distance filter.
	 */
	public double getMinAccuracy()
	{
		return this.score;
	}

	public void setPriority(int type)
	{
		this.type = type;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * True for a profile with the same settings.
	 */
	@Override
	public boolean accept(Component component)
	{
		if (!(component instanceof ProxyStatus)) {
			return false;
		}
		ProxyStatus other = (ProxyStatus)component;
		return index == other.index && state == other.state && priority == other.priority && type == other.type
			&& score == other.score && accuracy == other.accuracy && count == other.count && limit == other.limit
			&& enabled == other.enabled;
	}
}
