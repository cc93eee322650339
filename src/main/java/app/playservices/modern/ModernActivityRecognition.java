/*
 * Loads the FusedRequest and Geofence bindings, then checks that the activity recognition client
 * class has the expected constructor and four methods, returning whether all were found. Only
 * clientClass is kept; the looked-up members are discarded.
 */
package app.playservices.modern;

import android.app.PendingIntent;
import android.content.Context;

import app.playservices.fused.ActivityClient;
import app.playservices.fused.FusedRequest;
import app.playservices.fused.Geofence;
import app.playservices.legacy.LegacyPlayServices;

public class ModernActivityRecognition extends ActivityClient
{
	public static Class<?> clientClass = null;

	public static boolean initModern()
	{
		try
		{
			FusedRequest.load();
			Geofence.load();

			clientClass = Class.forName("com.google.android.gms.location.ActivityRecognitionClient");
			// Uses the classes bound by LegacyPlayServices.initLegacy, so it must run after them.
			clientClass.getConstructor(Context.class,
				LegacyPlayServices.connectionCallbacksClass,
				LegacyPlayServices.connectionFailedClass);
			clientClass.getMethod("connect");
			clientClass.getMethod("disconnect");
			clientClass.getMethod("requestActivityUpdates", long.class, PendingIntent.class);
			clientClass.getMethod("removeActivityUpdates", PendingIntent.class);

			return true;
		}
		catch (final Throwable ignored)
		{
			return false;
		}
	}
}
