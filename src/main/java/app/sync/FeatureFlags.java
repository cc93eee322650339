/*
 * Reads the platform name but always reports the feature as off.
 */
package app.sync;

import app.device.DeviceInfo;

public class FeatureFlags
{
    public static boolean isEnabled()
    {
        DeviceInfo.getPlatformName();
        return false;
    }
}
