/*
 * Wraps a Play Services location client, built by reflection, behind the FusedClient interface.
 * initModernClient binds the listener interfaces, the client class, its constructor and its
 * methods into static fields. Each instance builds its client through that constructor with
 * proxies from LegacyPlayServices, and every operation invokes a bound Method on it, swallowing
 * failures. Native callbacks return through dynamic proxies that forward to app listeners, and
 * ActivityEventParser reads geofence data from an Intent through methods of the client class.
 */
package app.playservices.modern;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.device.LocationProviderFuse;
import app.device.PlatformProximityProvider;
import app.playservices.api.ApiCallbacks;
import app.playservices.fused.FusedClient;
import app.playservices.fused.FusedListener;
import app.playservices.fused.FusedRequest;
import app.playservices.fused.Geofence;
import app.playservices.legacy.LegacyPlayServices;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

/**
 * LocationClient bindings through reflection.
 * */
public class ModernLocationClient extends FusedClient
{
	public static Class<?> clientClass = null;
	public static Constructor<?> clientConstructor = null;

	public static Method connectMethod = null;
	public static Method disconnectMethod = null;
	public static Method lastLocationMethod = null;
	public static Method requestUpdatesMethod = null;

	public static Method addGeofencesMethod = null;
	public static Method removeGeofencesMethod = null;

	public static Method hasErrorMethod = null;
	public static Method transitionMethod = null;
	public static Method triggeringMethod = null;

	/**
	 * Succeeds once the client class is found, even if a later lookup fails.
	 * */
	public static boolean initModernClient()
	{
		try
		{
			// Lookups run in order and the first failure ends the try, leaving every later field
			// null.
			locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
			onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", Location.class);
			// Object's hashCode and equals are bound so LocationListenerProxy can recognise and
			// answer them.
			hashCodeMethod = Object.class.getMethod("hashCode");
			equalsMethod = Object.class.getMethod("equals", Object.class);

			addResultListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
			onAddResultMethod = addResultListenerClass.getMethod("onAddGeofencesResult", Integer.TYPE, String[].class);
			removeResultListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
			onRemoveByIntentMethod = removeResultListenerClass.getMethod("onRemoveGeofencesByPendingIntentResult", Integer.TYPE, PendingIntent.class);
			onRemoveByIdsMethod = removeResultListenerClass.getMethod("onRemoveGeofencesByRequestIdsResult", Integer.TYPE, String[].class);

			clientClass = Class.forName("com.google.android.gms.location.LocationClient");
			// The parameter classes come from LegacyPlayServices.initLegacy, which must have run
			// first.
			clientConstructor = clientClass.getConstructor(Context.class,
				LegacyPlayServices.connectionCallbacksClass,
				LegacyPlayServices.connectionFailedClass);

			connectMethod = clientClass.getMethod("connect");
			disconnectMethod = clientClass.getMethod("disconnect");
			requestUpdatesMethod = clientClass.getMethod("requestLocationUpdates",
				FusedRequest.requestClass,
				locationListenerClass);
			// Only checked for presence; the Method is not kept.
			clientClass.getMethod("removeLocationUpdates", locationListenerClass);
			lastLocationMethod = clientClass.getMethod("getLastLocation");

			addGeofencesMethod = clientClass.getMethod("addGeofences",
				List.class,
				PendingIntent.class,
				addResultListenerClass);
			removeGeofencesMethod = clientClass.getMethod("removeGeofences", List.class, removeResultListenerClass);
			// Presence check only, for the overload that removes by PendingIntent.
			clientClass.getMethod("removeGeofences", PendingIntent.class, removeResultListenerClass);

			// ActivityEventParser invokes these three with a null receiver.
			hasErrorMethod = clientClass.getMethod("hasError", Intent.class);
			transitionMethod = clientClass.getMethod("getGeofenceTransition", Intent.class);
			triggeringMethod = clientClass.getMethod("getTriggeringGeofences", Intent.class);
		}
		catch (final Throwable ignored)
		{ }
		return clientClass != null;
	}

	public static Class<?> locationListenerClass = null;
	public static Method onLocationChangedMethod = null;
	public static Method hashCodeMethod = null;
	public static Method equalsMethod = null;

	public static Class<?> addResultListenerClass = null;
	public static Method onAddResultMethod = null;
	public static Class<?> removeResultListenerClass = null;
	public static Method onRemoveByIntentMethod = null;
	public static Method onRemoveByIdsMethod = null;

	/**
	 * Stays null if construction fails; every later invoke on it then throws inside its try and is
	 * ignored, and getLastLocation returns null.
	 */
	public Object client = null;

	public ModernLocationClient(final Context ctx, final ApiCallbacks.ConnectionCallbacks callback, final ApiCallbacks.ResultCallback failureCallback)
	{
		try
		{
			// A null constructor or unbound proxy class makes this throw, which is ignored.
			client = clientConstructor.newInstance(ctx,
				LegacyPlayServices.ConnectionCallbacksProxy.createProxy(callback),
				LegacyPlayServices.ResultCallbackProxy.createProxy(failureCallback));
		}
		catch (final Throwable ignored)
		{ }
	}

	@Override
	public void connect()
	{
		try
		{
			connectMethod.invoke(client);
		}
		catch (final Throwable ignored)
		{ }
	}

	@Override
	public void disconnect()
	{
		try
		{
			disconnectMethod.invoke(client);
		}
		catch (final Throwable ignored)
		{ }
	}

	@Override
	public Location getLastLocation()
	{
		try
		{
			// Null when the native call returns null or throws.
			return (Location) lastLocationMethod.invoke(client);
		}
		catch (final Throwable ignored)
		{
			return null;
		}
	}

	@Override
	public void requestLocationUpdates(final FusedRequest request, final FusedListener pendingIntent)
	{
		try
		{
			// Each call makes a new proxy; LocationListenerProxy answers hashCode and equals from
			// the listener, so proxies over one listener compare equal.
			requestUpdatesMethod.invoke(client, request.instance, LocationListenerProxy.createProxy(pendingIntent));
		}
		catch (final Throwable ignored)
		{ }
	}

	@Override
	public void addGeofences(List<Geofence> list, final PendingIntent triggerEvent, final  GeofenceConnectionListener connListener)
	{
		try
		{
			// The native call takes the library's own geofence objects, so each Geofence is
			// unwrapped to its nativeObject in a new Vector, which then replaces list.
			final List tmp = new Vector(list.size());
			for (final Geofence elt : list)
				tmp.add(elt.nativeObject);

			list = tmp;
			final Object callback = GeofenceAddProxy.createProxy(connListener);
			addGeofencesMethod.invoke(client, list, triggerEvent, callback);
		}
		catch (final Throwable ignored)
		{ }
	}

	@Override
	public void removeGeofences(final List<String> list, final GeofenceResultListener removeListener)
	{
		try
		{
			final Object callback = GeofenceRemovalProxy.createProxy(removeListener);
			// Removal is by request id; the outcome arrives through GeofenceRemovalProxy.
			removeGeofencesMethod.invoke(client, list, callback);
		}
		catch (final Throwable ignored)
		{ }
	}

	/**
	 * Reads one geofence event from an Intent by passing it to the client class's bound methods.
	 */
	public static class ActivityEventParser implements GeofencingEvent
	{
		public Intent intent;

		public ActivityEventParser(final Intent i)
		{
			intent = i;
		}

		@Override
		public boolean hasError()
		{
			try
			{
				return (Boolean) hasErrorMethod.invoke(null, intent);
			}
			catch (final Throwable ignored)
			{ }
			// A failed lookup counts as an error.
			return true;
		}

		@Override
		public List<Geofence> getTriggeringGeofences()
		{
			try
			{
				// Each native geofence is wrapped in a Geofence; any throwable gives null rather
				// than an empty list.
				final List real = (List) triggeringMethod.invoke(null, intent);
				final List<Geofence> ret = new Vector<>(real.size());
				for (final Object elt : real)
					ret.add(new Geofence(elt));
				return ret;
			}
			catch (final Throwable ignored)
			{ }
			return null;
		}

		@Override
		public int getGeofenceTransition()
		{
			try
			{
				return (Integer) transitionMethod.invoke(null, intent);
			}
			catch (final Throwable ignored)
			{ }
			// Zero when the transition cannot be read.
			return 0;
		}
	}

	public static class GeofenceRemovalProxy implements InvocationHandler
	{
		public static Object createProxy(final GeofenceResultListener call)
		{
			return Proxy.newProxyInstance(removeResultListenerClass.getClassLoader(),
				new Class[] { removeResultListenerClass },
				new GeofenceRemovalProxy(call));
		}

		public GeofenceResultListener listener;

		public GeofenceRemovalProxy(final GeofenceResultListener callback)
		{
			listener = callback;
		}

		@Override
		public Object invoke(final Object target, final Method method, final Object[] args) throws Throwable
		{
			try
			{
				// Both result methods assume listener is a PlatformProximityProvider; the
				// by-intent result passes its code and intent, while the by-ids result passes only
				// its code to onFailure, without the id array.
				if (method.equals(onRemoveByIntentMethod))
					((PlatformProximityProvider)listener).onPendingResult((Integer)args[0], (PendingIntent)args[1]);
				else if (method.equals(onRemoveByIdsMethod))
					((PlatformProximityProvider)listener).onFailure((Integer)args[0]);
				else
					return method.invoke(listener, args);
			}
			catch (final Throwable ignored)
			{ }
			// A throwable from the listener is swallowed and null returned.
			return null;
		}
	}

	public static class GeofenceAddProxy implements InvocationHandler
	{
		public static Object createProxy(final GeofenceConnectionListener l)
		{
			return Proxy.newProxyInstance(addResultListenerClass.getClassLoader(),
				new Class[] { addResultListenerClass },
				new GeofenceAddProxy(l));
		}

		public GeofenceConnectionListener listener;

		public GeofenceAddProxy(final GeofenceConnectionListener li)
		{
			listener = li;
		}

		@Override
		public Object invoke(final Object target, final Method method, final Object[] args) throws Throwable
		{
			try
			{
				if (method.equals(onAddResultMethod))
				{
					//Status code 1 is passed on as 13
					int m_code;
					// Every other code, zero included, is passed unchanged, and each add result,
					// whatever its code, goes to onFailure without the geofence ids.
					if (1 == (Integer)args[0])
						m_code = 13;
					else
						m_code = (Integer)args[0];
					((PlatformProximityProvider)listener).onFailure(m_code);
				}
				else
					return method.invoke(listener, args);
			}
			catch (final Throwable ignored)
			{ }
			return null;
		}
	}

	public static class LocationListenerProxy implements InvocationHandler
	{
		public static Object createProxy(final FusedListener l)
		{
			return Proxy.newProxyInstance(locationListenerClass.getClassLoader(),
				new Class[] { locationListenerClass },
				new LocationListenerProxy(l));
		}

		public FusedListener listener;

		public LocationListenerProxy(final FusedListener li)
		{
			listener = li;
		}

		@Override
		public Object invoke(final Object target, final Method method, final Object[] args) throws Throwable
		{
			try
			{
				// Location updates assume listener is a LocationProviderFuse.
				if (method.equals(onLocationChangedMethod))
					((LocationProviderFuse)listener).onLocation((Location) args[0]);
				else if (method.equals(hashCodeMethod))
					return listener.hashCode();
				else if (method.equals(equalsMethod))
					try
					{
						// A null argument, a non-proxy or a proxy with another handler throws here
						// and gives false.
						final LocationListenerProxy h = (LocationListenerProxy) Proxy.getInvocationHandler(args[0]);
						return listener.equals(h.listener);
					}
					catch (final Exception ignored)
					{
						return false;
					}
				else
					return method.invoke(listener, args);
			}
			catch (final Throwable ignored)
			{ }
			// Reached for onLocationChanged and after any swallowed throwable.
			return null;
		}
	}
}
