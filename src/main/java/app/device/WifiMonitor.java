package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import app.sync.Log2;
import app.sync.WifiSessionManager;

/**
 * Reports Wi-Fi connection changes to the session's Wi-Fi manager, which registers the receiver.
 */
public class WifiMonitor implements Disposable
{
	public Context context;
	public WifiSessionManager listener;
	public StateReceiver receiver;
	public WifiManager wifiManager;
	public Handler handler = new Handler(Looper.getMainLooper());

	public WifiMonitor(Context context)
	{
		this.context = context;
		this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The network the device is connected to, or null.
	 */
	public WifiIdentity currentNetwork()
	{
		try {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && info.getNetworkId() != -1) {
				return new WifiIdentity(info.getSSID(), info.getBSSID());
			}
		} catch (Throwable t) {
			Log2.logThrowable(t, false);
		}
		return null;
	}

	/**
	 * Starts a Wi-Fi scan after delayMillis; with repeat, again after each further delay while a
	 * listener is attached.
	 */
	public void requestScan(final boolean repeat, final int delayMillis)
	{
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				try {
					wifiManager.startScan();
				} catch (Throwable t) {
					Log2.logThrowable(t, false);
				}
				if (repeat) {
					requestScan(true, delayMillis);
				}
			}
		}, delayMillis);
	}

	/**
	 * On each change of the Wi-Fi connection, tells the listener whether Wi-Fi is on; the listener
	 * then looks at the current network.
	 */
	public class StateReceiver extends BroadcastReceiver
	{
		public String lastState;

		public StateReceiver(String lastState)
		{
			this.lastState = lastState;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info == null || listener == null) {
				return;
			}
			String state = String.valueOf(info.getState());
			// Only changes are reported.
			if (!state.equals(lastState)) {
				lastState = state;
				listener.onWifiStateChanged(wifiManager.isWifiEnabled());
			}
		}
	}
}
