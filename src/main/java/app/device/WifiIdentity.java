package app.device;

import app.location.api.Component;
import app.location.api.Filter;

/**
 * The Wi-Fi network the device is connected to.
 */
public class WifiIdentity implements Filter
{
	public String ssid;
	public String bssid;

	public WifiIdentity(String ssid, String bssid)
	{
		this.ssid = ssid;
		this.bssid = bssid;
	}

	/**
	 * True for the same network (same name and access point).
	 */
	@Override
	public boolean accept(Component component)
	{
		if (!(component instanceof WifiIdentity)) {
			return false;
		}
		WifiIdentity other = (WifiIdentity)component;
		return StringUtils.equal(ssid, other.ssid) && StringUtils.equal(bssid, other.bssid);
	}
}
