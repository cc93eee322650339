package app.device;

import android.content.Context;
import android.os.PowerManager;

/**
 * How the device is being used: 1 screen on, 2 screen off, 3 battery saver on.
 */
public class DeviceState
{
	public Context context;

	public DeviceState(Context context)
	{
		this.context = context;
	}

	public int getState()
	{
		PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (power == null) {
			return 1;
		}
		if (power.isPowerSaveMode()) {
			return 3;
		}
		return power.isInteractive() ? 1 : 2;
	}
}
