/*
 * Switches GogoService sessions with Wi-Fi. attach installs a WifiMonitor receiver for Wi-Fi state
 * broadcasts that calls back into this object. Each change either handles a newly current network,
 * or deactivates every service and forgets the network. On a new network all services are
 * deactivated first; then the one keyed by the SSID, with quotes removed, is activated once: it is
 * bound to the session, its scheduler is started with start(1), and server watching and a scan
 * begin.
 */
package app.sync;

import android.content.Context;
import android.content.IntentFilter;
import app.device.Cancellable;
import app.device.Disposable;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.device.ThreadBound;
import app.device.WifiIdentity;
import app.device.WifiMonitor;

import java.util.Enumeration;

public class WifiSessionManager implements Cancellable {
	public MapHost session;
	public Disposable wifiMonitor;
	public WifiIdentity connectedNetwork;
	public SynchronizedMap<String, TicketListener> sessions = new SynchronizedMap<String, TicketListener>();
	
	public WifiSessionManager() {
	}
	
	/**
	 * Both callbacks return early until this has set session.
	 */
	public void attach(MapHost sessionObject) {
		session = sessionObject;
		
		Session2 sessionObj = (Session2)session;
		Context appContext = sessionObj.contextHolder.appContext;
		ThreadBound handler = sessionObj.mainHandler;
		wifiMonitor = new WifiMonitor(appContext);
		
		StringUtils.checkNotNull(this);
		WifiMonitor monitor = (WifiMonitor)wifiMonitor;
		monitor.listener = this;
		monitor.receiver = monitor.new StateReceiver(null);
		monitor.context.registerReceiver(monitor.receiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
	}
	
	public void onWifiStateChanged(boolean enabled) {
		// A false state, or an enabled state with no current network, resets sessions
		// and forgets the remembered network.
		if (session != null) {
			WifiIdentity network = 
				((WifiMonitor)wifiMonitor).currentNetwork();
			if (enabled && network != null) {
				onWifiConnected(network);
				return;
			}
			if (session != null) {
				resetSessions();
				connectedNetwork = null;
				
				Log2.log(3, "[WifiManager.disconnected]");
			}
		}
	}
	
	public void onWifiConnected(WifiIdentity network) {
		if (session == null || network == null) {
			return;
		}
		String networkName = network.ssid;
		if (StringUtils.isEmpty(networkName)) {
			return;
		}
		// When accept matches the remembered network, the method returns before any reset, so
		// running services continue.
		if (network.accept(connectedNetwork)) {
			return;
		}
		Log2.log(3, "[WifiManager.connected] Connected to: " + networkName);
		connectedNetwork = network;
		resetSessions();
		
		// For example, "Cafe" with quotes becomes Cafe, matching the keys in sessions.
		networkName = networkName.replace("\"", "");
		
		TicketListener session = sessions.get(networkName);
		if (session == null) {
			return;
		}
		// The local session shadows the field; this.session is the host the service is bound to.
		MapHost current = this.session;
		GogoService service = (GogoService)session;
		// A service that already has a context is left alone, so a repeated connect does not
		// restart it.
		if (service.context == null) {
			Log2.log(1, "[GogoService.activate]");
			service.context = current;
			if (service.wifiSession == null) {
				Log2.log(1, "[GogoService.startWifiSession]");
				service.wifiSession = 
					new TaskScheduler2(((Session2)service.context).mainHandler);
				((TaskScheduler2)service.wifiSession).start(1);
				service.startWatchingServer();
				((WifiMonitor)((Session2)service.context).getWifiSessionManager().wifiMonitor).
					requestScan(true, 10000);
			}
		}
	}
	
	public final void resetSessions() {
		for (Enumeration<String> keys = sessions.keys(); keys.hasMoreElements();) {
			String key = (String)keys.nextElement();
			((GogoService)sessions.get(key)).deactivate();
		}
	}

}
