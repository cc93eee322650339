/*
 * Runs an in-flight network session. start registers this service under the configured Wi-Fi SSID,
 * setActive starts a ServerWatcher that polls the status endpoint through the Wi-Fi session, and
 * each poll result arrives in onFlightDetected. On the first result, the location provider is
 * swapped for one backed by the endpoint, and the old provider, the filter flag and the log level
 * are saved. A ticket handoff starts once flightInfo is set and both flightActive and handoffReady
 * are true. deactivate undoes these steps and clears context, which also makes isEnabled return
 * false.
 */
package app.sync;

import app.core.Event;
import app.location.api.Position;
import app.location.api.RuleFilter;
import app.location.api.Tracker;
import app.device.SynchronizedMap;
import app.device.ThreadBound;
import java.util.Hashtable;

public class GogoService implements SyncController, TicketListener {
	
	public MapHost 		context;
	/**
	 * Location provider that was in place before the swap; while it is non-null the provider
	 * session counts as running, both for onFlightDetected and for deactivate.
	 */
	public Tracker 		provider;
	public ServerWatcher 			watcher;
	/**
	 * Non-null while a handoff runs; startHandoffIfReady checks it, so at most one is created.
	 */
	public TicketDetector 			handoffSession;
	public ServiceCallbacks 		wifiSession;
	public RuleFilter 				flightInfo;
	/**
	 * Log level saved before onFlightDetected sets level 3; deactivate restores it.
	 */
	public int 					retryMode;
	/**
	 * Saved filterLocations flag of the location manager, written back by deactivate.
	 */
	public boolean 				defaultEnabled;
	public boolean					flightActive;
	public boolean					handoffReady;
	
	public RuleFilter				settings;
	
	
	public GogoService(){
		
		retryMode = 							1;
		defaultEnabled = 						true;
		flightActive = 							false;
		handoffReady =							false;
		
		// settings holds the SSID key used by start and the endpoint read by onFlightDetected and
		// startWatchingServer.
		settings = 								new JsonValue(2);
		
		((JsonValue)settings).putString("wifi_ssid", "gogoinflight");
		
		SynchronizedMap<String, RuleFilter> values = ((JsonValue)settings).members;

		// The endpoint is stored only when the JsonValue has a members map.
		if (null != values) {

			((JsonValue)settings).putString("inflight_endpoint", "http://airborne.gogoinflight.com/abp/service/statusTray.do");

		}
		
	}


	public void onFlightDetected(String ssid, RuleFilter flight, boolean needsAuth) {
		
		Log2.log(1, "[GogoService.flightDetected]");
		
		flightInfo = flight;
		flightActive = needsAuth;
		
		stopWatchingServer();
		
		// The provider swap happens only on the first detection; later results just send the
		// registry event again and retry the handoff.
		if (null == provider) {
		
			Log2.log(1, "[GogoService.startProviderSession]");

			stopWatchingServer();
			
			LocationManager2 			presence = ((Session2)context).getLocationManager();

			defaultEnabled = 			presence.filterLocations;
			
			// record the old location provider
			provider = 					presence.getProvider();

			ThreadBound handler = ((Session2)context).mainHandler;
			ServiceCallbacks session = wifiSession;
			String endpoint = ((JsonValue)settings).getString("inflight_endpoint");

			presence.setProvider(new LocationTracker2(handler, session, endpoint));
			
			retryMode = 				((Session2)context).getInitialLogLevel();
			((Session2)context).setLogLevel(3);
			((Session2)context).providerRegistry.setCurrentHandler(this);
			
			// Each call is guarded by the null check on handoffSession, so calling it here and
			// again below creates no second session.
			startHandoffIfReady();
			
		}
		
		MapHost host = context;

		// The registry receives event 12 with this service only while the session is active.
		if (((Session2)host).active) {

			Event store = ((Session2)host).providerRegistry;

			store.onEvent(host, 12, 2, this);
			
		}
		
		startHandoffIfReady();
		
	}

	@Override
	public void start(MapHost context) {

		Log2.log(1, "[GogoService.start]");
		
		WifiSessionManager manager = ((Session2)context).getWifiSessionManager();

		Hashtable listeners = manager.sessions;

		// The SSID read from settings is the key under which the Wi-Fi manager's sessions table
		// finds this service.
		listeners.put(((JsonValue)settings).getString("wifi_ssid"), this);
		
	}

	public final void startHandoffIfReady() {

		if (isEnabled() && null != flightInfo && flightActive && handoffReady && null == handoffSession) {

			Log2.log(1, "[GogoService.startHandoffSession]");
			
			// first set up the handoff...
			handoffSession = new TicketDetector(context, flightInfo, "flight", "gogo");

			handoffSession.scanTickets();

			context.addListener(handoffSession);
			
		}
		
	}

	public void deactivate() {
		
		// context is null once deactivated, so repeated calls return here.
		if (null == context) {
			
			return;
			
		}

		Log2.log(1, "[GogoService.deactivate]");

		// Handoff, provider and watcher teardown happen only when a Wi-Fi session exists; context
		// is cleared either way.
		if (null != wifiSession) {

			Log2.log(1, "[GogoService.stopWifiSession]");

			if (null != handoffSession) {
				
				Log2.log(1, "[GogoService.stopHandoffSession]");

				// The handoff stops receiving context events before its work is cancelled.
				context.removeListener(handoffSession);
				
				handoffSession.cancelAll();
				
				handoffSession = null;
				
			}

			if (null != provider) {

				Log2.log(1, "[GogoService.stopProviderSession]");
				
				LocationManager2 	presence = ((Session2)context).getLocationManager();

				presence.filterLocations = defaultEnabled;

				presence.setProvider(provider);

				provider = null;
				
				((Session2)context).setLogLevel(retryMode);
				
				((Session2)context).providerRegistry.setCurrentHandler((SyncController) null);
				
			}
			
			// The watcher stops before the Wi-Fi session does, so it cannot enqueue a new status
			// job on the session being stopped.
			stopWatchingServer();

			ServiceCallbacks session = wifiSession;

			((Session2)context).getWifiSessionManager().connectedNetwork = null;

			((TaskScheduler2)session).stop(false);
			
			wifiSession = null;

		}
		
		context = null;
		
	}

	@Override
	public boolean isEnabled() {
		
		return null != context;
		
	}

	@Override
	public void stop() {

		Log2.log(1, "[GogoService.stop]");
		
		deactivate();
		
	}

	@Override
	public String getToken() { 
		
		return "gogo"; 
		
	}

	@Override
	public void setActive(boolean active) {

		Log2.log(1, "[GogoService.setActive]");
		
		// Only activation is handled; setActive(false) leaves a running watcher in place.
		if (active) {
			
			if (null == watcher) {
				
				startWatchingServer();
				
			}
			
		}
		
	}


	public final void stopWatchingServer() {

		if (null != watcher) {
			
			Log2.log(1, "[GogoService.stopWatchingServer]");

			ServerWatcher current = watcher;

			Runnable task = current.timeoutTask;

			// Removing the pending retry and nulling service, handler and wifiSession detach the
			// old watcher: a late onFailure finds no handler, a late onResult finds no service,
			// and poll queues nothing.
			if (null != task) {
				
				current.handler.handler.removeCallbacks(task);
				
				current.timeoutTask = null;
				
			}
			
			current.service = null;
			current.handler = null;
			current.wifiSession = null;
			
			watcher = null;
			
		}
		
	}
	
	
	public final void startWatchingServer() {

		if (null  == watcher) {

			Log2.log(1, "[GogoService.startWatchingServer]");
			
			String endpoint = ((JsonValue)settings).getString("inflight_endpoint");

			watcher = new ServerWatcher(endpoint);
			
			ServerWatcher current = watcher;

			current.service = this;
			current.handler = ((Session2)context).mainHandler;
			current.wifiSession = wifiSession;
			
			// The retry runnable exists before the first poll, so a failure of that poll can
			// already schedule it.
			current.timeoutTask = new ServerWatcher.WatchRunnable(current);
			
			current.poll();
			
		}
	
	}

	@Override
	public boolean isBusy() {

		return false;
		
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}
	
	public static class ServerWatcher implements FlightStatusJob.FlightStatusCallback {
		
		public SyncController service;
		public ThreadBound handler;
		public ServiceCallbacks wifiSession;
		public Runnable timeoutTask;
		public String endpoint;
		
		public ServerWatcher(String endpoint) {
			
			this.endpoint = endpoint;
			
		}

		@Override
		public void onFailure() {

			ThreadBound current = handler;

			if (null != current) {

				Runnable task = timeoutTask;

				if (null != task) {
				
					// The same WatchRunnable is posted again 10000 ms later and calls poll, which
					// repeats until a poll succeeds or the watcher is stopped.
					current.handler.postDelayed(task, 10000L);

				}
				
			}
			
		}
		
		public void poll() {

			ServiceCallbacks session = this.wifiSession;
			
			// Without a Wi-Fi session nothing is queued, and the retry chain ends.
			if (null != session) {
				
				FlightStatusJob 				status = new FlightStatusJob(this, endpoint);
				
				((TaskScheduler2)session).enqueue(status);
				
			}
			
		}

		@Override
		public void onResult(String ssid, RuleFilter flight, boolean needsAuth) {

			// stopWatchingServer nulls service, so results arriving after a stop are dropped.
			if (null != service) {
				
				((GogoService) service).onFlightDetected(ssid, flight, needsAuth);
				
			}
			
		}

		@Override
		public void onFlightStatus(Position location) {
			
		}
		
		public static class WatchRunnable implements Runnable {
			
			public ServerWatcher watcher;
			
			public WatchRunnable(ServerWatcher watcher) {
				
				this.watcher = watcher;
				
			}

			@Override
			public void run() {

				watcher.poll();
				
			}
			
		}
		
	}

}
