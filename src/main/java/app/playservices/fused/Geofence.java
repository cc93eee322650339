package app.playservices.fused;

import java.lang.reflect.Method;

/**
 * Wraps one com.google.android.gms.location.Geofence, reached through reflection.
 */
public class Geofence
{
	public static Method getRequestIdMethod = null;

	/**
	 * Resolves Geofence and its Builder once; throws when Play services location is absent.
	 */
	public static void load() throws Exception
	{
		if (GeofenceBuilder.builderClass != null)
			return;
		getRequestIdMethod = Class.forName("com.google.android.gms.location.Geofence").getMethod("getRequestId");
		Class<?> cls = Class.forName("com.google.android.gms.location.Geofence$Builder");
		GeofenceBuilder.setCircularRegionMethod = cls.getMethod("setCircularRegion", double.class, double.class, float.class);
		GeofenceBuilder.setRequestIdMethod = cls.getMethod("setRequestId", String.class);
		GeofenceBuilder.setExpirationDurationMethod = cls.getMethod("setExpirationDuration", long.class);
		GeofenceBuilder.setTransitionTypesMethod = cls.getMethod("setTransitionTypes", int.class);
		GeofenceBuilder.buildMethod = cls.getMethod("build");
		GeofenceBuilder.builderClass = cls;
	}

	/**
	 * The Play services Geofence object.
	 */
	public Object nativeObject;

	public Geofence(final Object nativeObject)
	{
		this.nativeObject = nativeObject;
	}

	/**
	 * Null when the id cannot be read.
	 */
	public String getRequestId()
	{
		try
		{
			return (String) getRequestIdMethod.invoke(nativeObject);
		}
		catch (final Throwable ignored)
		{ }
		return null;
	}

	/**
	 * One Geofence.Builder; its setters are called on instance through the static methods.
	 */
	public static class GeofenceBuilder
	{
		public static Class<?> builderClass = null;
		public static Method setCircularRegionMethod = null;
		public static Method setRequestIdMethod = null;
		public static Method setExpirationDurationMethod = null;
		public static Method setTransitionTypesMethod = null;
		public static Method buildMethod = null;

		/**
		 * Stays null when the builder cannot be made; the setters then fail in the callers' catches.
		 */
		public Object instance = null;

		public GeofenceBuilder()
		{
			try
			{
				instance = builderClass.getConstructor().newInstance();
			}
			catch (final Throwable ignored)
			{ }
		}
	}
}
