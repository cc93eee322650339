package app.playservices.fused;

import java.lang.reflect.Method;

/**
 * Wraps one com.google.android.gms.location.LocationRequest, reached through reflection.
 */
public class FusedRequest
{
	public static Class<?> requestClass = null;
	public static Method createMethod = null;
	public static Method setIntervalMethod = null;
	public static Method setPriorityMethod = null;

	/**
	 * Resolves LocationRequest once; throws when Play services location is absent.
	 */
	public static void load() throws Exception
	{
		if (requestClass != null)
			return;
		Class<?> cls = Class.forName("com.google.android.gms.location.LocationRequest");
		createMethod = cls.getMethod("create");
		setIntervalMethod = cls.getMethod("setInterval", long.class);
		setPriorityMethod = cls.getMethod("setPriority", int.class);
		requestClass = cls;
	}

	/**
	 * The LocationRequest object, made by createMethod.
	 */
	public Object instance = null;

	/**
	 * 100 is high accuracy; a failed call leaves the request as it is.
	 */
	public void setPriority(final int priority)
	{
		try
		{
			setPriorityMethod.invoke(instance, priority);
		}
		catch (final Throwable ignored)
		{ }
	}
}
