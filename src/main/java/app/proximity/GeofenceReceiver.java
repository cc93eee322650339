/*
 * Receives geofence broadcasts and sends each one on as a local broadcast with action
 * ProximityProvider.AP_NAME, which ProximityProvider's receiver listens for.
 */
package app.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Re-sends received geofence intents as a local broadcast.
 */
public class GeofenceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final Intent his = new Intent(ProximityProvider.AP_NAME);
		// The original intent travels under this key, which ProximityEventReceiver reads back.
		his.putExtra("android.intent.extra.INTENT", intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(his);
	}
}
