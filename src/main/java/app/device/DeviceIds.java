package app.device;

import android.content.Context;
import android.provider.Settings;

/**
 * The id of this device for the app, read once and kept until flush.
 */
public class DeviceIds
{
	public static String deviceId;

	/**
	 * The platform's id of this device for this app (Settings.Secure.ANDROID_ID); a new random id
	 * when the platform gives none.
	 */
	public static synchronized String getDeviceId(Context context)
	{
		if (deviceId == null) {
			try {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Throwable t) {
				deviceId = null;
			}
			if (StringUtils.isEmpty(deviceId)) {
				deviceId = DeviceInfo.newUuid();
			}
		}
		return deviceId;
	}

	/**
	 * Forgets the id read, so the next session reads it again.
	 */
	public static synchronized void flush()
	{
		deviceId = null;
	}
}
