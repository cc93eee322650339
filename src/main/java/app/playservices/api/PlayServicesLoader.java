package app.playservices.api;

import android.content.Context;

import app.playservices.fused.FusedClient;
import app.playservices.modern.ModernLocationClient;
import app.playservices.stub.FusedLocationClient;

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

	public static boolean isAvailable(final Context ctx)
	{
		// Starts at 1, so an unresolved class or a failed call reports unavailable.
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
		// useModernApi is checked first. With neither flag set the result is null, and callers
		// must handle it.
		if (useModernApi)
			return new FusedLocationClient(ctx, callback, failureCallback);
		if (useLegacyApi)
			return new ModernLocationClient(ctx, callback, failureCallback);
		return null;
	}
}
