package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import app.sync.Log2;

/**
 * Follows the device's battery broadcasts and hands each reading (level in percent, plugged in,
 * battery present) to the engine's battery manager. Also holds the engine's wake lock.
 */
public class BatteryMonitor implements ResultListener
{
	public Context context;
	public app.sync.BatteryManager listener;
	public BroadcastReceiver receiver;
	public PowerManager.WakeLock wakeLock;
	/** -1 until the first reading. */
	public int level = -1;
	public boolean plugged;
	public boolean present;

	public BatteryMonitor(Context context)
	{
		this.context = context;
	}

	/**
	 * Registers for battery changes; the sticky broadcast gives the current reading at once.
	 */
	public void start()
	{
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					update(intent);
				}
			};
			update(context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		}
	}

	public void stop()
	{
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Throwable t) {
				Log2.logThrowable(t, false);
			}
			receiver = null;
		}
		releaseWakeLock();
	}

	public final void update(Intent intent)
	{
		if (intent == null) {
			return;
		}
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		level = (scale > 0) ? (100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / scale) : -1;
		plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
		if (listener != null) {
			listener.updateStatus(level, plugged, present);
		}
	}

	public void releaseWakeLock()
	{
		if (wakeLock != null) {
			Log2.log(1, "[BatteryProvider::releaseWakeLock] Releasing wake lock");
			try {
				wakeLock.release();
			} catch (Throwable t) {
				Log2.logThrowable(t, false);
			}
			wakeLock = null;
		}
	}
}
