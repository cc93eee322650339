/*
 * Produces jittered, growing reconnect delays in milliseconds, and reports a fixed maximum delay
 * of 28000 ms.
 */
package app.sync;

import app.location.api.Component;
import app.device.DeviceInfo;

public class ReconnectBackoff implements Component {
	
	public int minDelay = 												1000;
	public double growthFactor = 										1.5;
	
	public int currentDelay = 											minDelay;
	
	public int attempts;

	public int nextDelay() {
		
		double rand = 												DeviceInfo.nextRandomDouble();
		
		int current = 												currentDelay;

		double base = 												current;
		double spread = 											.5 * base;
		double low = 												base - spread;

		// random delay in [current - 50%, current + 50%]
		int delay = 												(int)((base + spread - low + 1.0) * rand + low);
		
		// With growthFactor 1.5, delays of 40000 or more jump to the 60000 cap; otherwise 1000
		// becomes 1500, then 2250. For current 1000, delay is 1001 * rand + 500.
		double previous = 											current;

		if (previous >= 60000.0 / growthFactor) {
			
			currentDelay =											60000;
			
		}
		else {
			
			currentDelay =											(int)(previous * growthFactor);
			
		}
		
		return delay;
		
	}

	public int getMaxDelay() {

		return 														14 * 2 * 1000;
		
	}

}
