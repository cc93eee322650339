/*
 * Probes the linked Play Services library once, when the class loads, and decides which client
 * createClient builds. The static block binds the availability method and version field by
 * reflection. It then sets useModernApi from GoogleApiCallbacks.initialize, and sets useLegacyApi
 * from LegacyPlayServices.initLegacy only when the first is false. isAvailable calls the bound
 * method, and createClient picks a client class from the two flags.
 */
package app.playservices.api;

import android.content.Context;

import app.playservices.fused.FusedClient;
import app.playservices.legacy.LegacyPlayServices;
import app.playservices.modern.ModernLocationClient;
import app.playservices.stub.FusedLocationClient;
import gms.connection.GoogleApiCallbacks;

import java.lang.reflect.Method;

/**
 * Loader
 * */
public class PlayServicesLoader
{
	public static boolean useModernApi = false;
	public static boolean useLegacyApi = false;

	public static Class<?> availabilityClass = null;
	public static Method availabilityMethod = null;
	public static int availabilityCode = 0;
	/**
	 * Play services version the app is linked against; 0 when the library is absent.
	 */
	public static int version = 0;

	static
	{
		// Binds the availability check, then takes the API variant whose bindings load; the
		// modern one is tried first.
		try
		{
			availabilityClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			availabilityMethod = availabilityClass.getMethod("isGooglePlayServicesAvailable", Context.class);
			version = availabilityClass.getField("GOOGLE_PLAY_SERVICES_VERSION_CODE").getInt(null);
		}
		catch (final Throwable ex)
		{
			// A null class makes isAvailable report false; fields bound before the failing lookup
			// keep their values.
			availabilityClass = null;
		}
		useModernApi = GoogleApiCallbacks.initialize();
		useLegacyApi = !useModernApi && LegacyPlayServices.initLegacy();
	}

	public static boolean isAvailable(final Context ctx)
	{
		// Starts non-zero, so a missing class or a failed invoke gives false.
		int code = 1;
		try
		{
			if (availabilityClass != null)
				code = (Integer) availabilityMethod.invoke(null, ctx);
		}
		catch (final Throwable ex)
		{ }
		// 0 means success
		return code == 0;
	}

	public static FusedClient createClient(final Context ctx,
		final ApiCallbacks.ConnectionCallbacks callback,
		final ApiCallbacks.ResultCallback failureCallback)
	{
		if (useModernApi)
			return new FusedLocationClient(ctx, callback, failureCallback);
		if (useLegacyApi)
			return new ModernLocationClient(ctx, callback, failureCallback);
		// Neither variant bound, so callers must handle a null client.
		return null;
	}
}
