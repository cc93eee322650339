/*
 * Keeps sessions, keyed by LocationFix id, in pendingRegions and mirrors each as a native geofence
 * through static reflected methods that must be bound before any call. The constructor registers
 * ProximityEventReceiver for AP_NAME local broadcasts. addSession and removeSession keep the map
 * and the native geofences in step, getItems returns a snapshot and clears both, and onResult adds
 * a batch. GeofenceReceiver's re-broadcasts reach ProximityEventReceiver, which maps each event's
 * request id back to a pending session and reports entry or exit to the single observer.
 */
package app.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.SortableVector;
import app.device.SynchronizedMap;
import app.location.api.Collector;
import app.location.api.ItemCollection;
import app.location.api.Observer;
import app.location.api.Position;
import app.location.api.Session;
import app.sync.LocationFix;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Proximity provider backed by Play Services geofences, reached through reflection.
 * */
public class ProximityProvider implements Collector
{
	/**
	 * GeofenceReceiver sends under this action and the constructor's receiver filters on it, so
	 * both must stay the same.
	 */
	public static final String AP_NAME = "briroto-ps-geofence";

	public static Class<?> eventParserClass = null;

	public static Method parseIntentMethod = null;
	public static Method getRequestIdMethod = null;
	public static Method isEnteringMethod = null;
	public static Method isExitingMethod = null;

	public static Class<?> locationClientClass = null;

	public static Method getClientMethod = null;
	public static Method addGeofenceMethod = null;
	public static Method removeAllGeofencesMethod = null;
	public static Method removeGeofenceMethod = null;

	/**
	 * Holds one observer; addObserver replaces any earlier one, and events are dropped while it is
	 * null.
	 */
	public Observer listener = null;
	public final Context appContext;
	/**
	 * Keyed by each session's LocationFix id, which is also the native geofence request id.
	 */
	public SynchronizedMap<String, Session> pendingRegions;
	public ProximityEventReceiver receiver;

	public ProximityProvider(final Context context)
	{
		appContext = context;

		pendingRegions = new SynchronizedMap<>();

		receiver = new ProximityEventReceiver();
		LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver,
			new IntentFilter(ProximityProvider.AP_NAME));
	}

	@Override
	public void addObserver(final Observer obs)
	{
		listener = obs;
	}

	@Override
	public void addSession(final Session sess)
	{
		if (sess != null && !pendingRegions.contains(sess))
		{
			// This cast sits outside the try, so a Session that is not a LocationFix throws to the
			// caller. The entry is stored before registering and dropped again if registration
			// fails.
			pendingRegions.put(((LocationFix) sess).id, sess);
			try
			{
				// The radius rds is narrowed with an int cast, and GeofenceReceiver is passed as
				// the class to receive geofence events.
				final Object client = getClientMethod.invoke(locationClientClass, appContext);
				addGeofenceMethod.invoke(client,
					((LocationFix) sess).id,
					sess.latitude(),
					sess.longitude(),
					(int) ((LocationFix) sess).rds,
					GeofenceReceiver.class);
			}
			catch (final Throwable ex)
			{
				Log.d("ProximityProviderPS", String.valueOf(ex.getMessage()));
				pendingRegions.remove(((LocationFix) sess).id);
			}
		}
	}

	@Override
	public ItemCollection<Session> getItems()
	{
		// The snapshot is taken before the native removal, so the sessions are returned even if it
		// fails; the map is cleared only when it succeeds.
		final SortableVector<Session> ret = new SortableVector<>(pendingRegions.size());
		for (final Session l : pendingRegions.values())
			ret.addElement(l);

		try
		{
			final Object client = getClientMethod.invoke(locationClientClass, appContext);
			removeAllGeofencesMethod.invoke(client);
			pendingRegions.clear();
		}
		catch (final Throwable ex)
		{
			Log.d("ProximityProviderPS", String.valueOf(ex.getMessage()));
		}
		return ret;
	}

	@Override
	public void onResult(final ItemCollection<Session> sessions)
	{
		// Goes through the collection's own iterator, one session at a time.
		final Iterator<Session> iterator = sessions.iterator();
		// Every session goes through addSession, which skips nulls and sessions already
		// pending.
		while (iterator.hasNext())
			addSession(iterator.next());
	}

	@Override
	public void removeSession(final Session sess)
	{
		// The map entry is dropped only after the native removal succeeds, so on failure the
		// session stays pending.
		if (sess != null && pendingRegions.contains(sess))
			try
			{
				final Object client = getClientMethod.invoke(locationClientClass, appContext);
				removeGeofenceMethod.invoke(client, ((LocationFix) sess).id);
				pendingRegions.remove(((LocationFix) sess).id);
			}
			catch (final Throwable ex)
			{
				Log.d("ProximityProviderPS", String.valueOf(ex.getMessage()));
			}
	}

	@Override
	public void setPosition(final Position position)
	{
		//NOP
	}

	public class ProximityEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Read once, so the whole event goes to one observer.
			final Observer obs = listener;
			if (obs == null)
				return;
			try
			{
				// Unwraps the intent GeofenceReceiver nested under its extra key.
				final Intent parserIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
				final Object arg = parseIntentMethod.invoke(eventParserClass, parserIntent);

				final String regionId = (String) getRequestIdMethod.invoke(arg);
				// Events with no id, or for ids no longer pending, are ignored.
				if (regionId == null)
					return;
				final Session sess = pendingRegions.get(regionId);
				if (sess == null)
					return;

				// Entry is checked first; an event that is neither entry nor exit is ignored.
				if ((Boolean) isEnteringMethod.invoke(arg))
					obs.onEnter(sess);
				else if ((Boolean) isExitingMethod.invoke(arg))
					obs.onExit(sess);
			}
			catch (final Throwable ex)
			{
				Log.d("ProximityProviderPS", String.valueOf(ex.getMessage()));
			}
		}
	}
}
