/*
 * Binds the callback interfaces of the older GooglePlayServicesClient API by reflection into
 * static fields, then triggers the client bindings that depend on them. Two InvocationHandler
 * classes turn the app's ConnectionCallbacks and ResultCallback into native proxy instances of
 * those interfaces, matching each incoming Method against the bound ones. initLegacy must succeed
 * before either createProxy is called, since both read the bound classes.
 */
package app.playservices.legacy;

import android.os.Bundle;

import app.playservices.api.ApiCallbacks;
import app.playservices.modern.ModernActivityRecognition;
import app.playservices.modern.ModernLocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflection bindings for the GooglePlayServicesClient callbacks.
 * */
public class LegacyPlayServices extends ApiCallbacks
{
	public static boolean initLegacy()
	{
		try
		{
			// Failures here are swallowed; if ConnectionResult is not found, resultClass stays
			// null and the onConnectionFailed lookup below cannot match.
			LegacyActivityResult.resultClass = Class.forName("com.google.android.gms.common.ConnectionResult");
			LegacyActivityResult.resultClass.getMethod("getErrorCode");
		}
		catch (final Throwable ex)
		{ }
		try
		{
			connectionCallbacksClass = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");
			onConnectedMethod = connectionCallbacksClass.getMethod("onConnected", Bundle.class);
			onDisconnectedMethod =	connectionCallbacksClass.getMethod("onDisconnected");

			connectionFailedClass = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
			onConnectionFailedMethod = connectionFailedClass.getMethod("onConnectionFailed", LegacyActivityResult.resultClass);

			// These run after the two interfaces are bound because their constructor lookups use
			// them; their return values are ignored, so initLegacy returns true once the
			// interfaces bind.
			ModernActivityRecognition.initModern();
			ModernLocationClient.initModernClient();

			return true;
		}
		catch (final Throwable ex)
		{
			return false;
		}
	}

	public static Class<?> connectionCallbacksClass = null;
	public static Method onConnectedMethod = null;
	public static Method onDisconnectedMethod =	null;

	public static Class<?> connectionFailedClass = null;
	public static Method onConnectionFailedMethod = null;

	public static class ConnectionCallbacksProxy implements InvocationHandler
	{
		public static Object createProxy(final ConnectionCallbacks call)
		{
			return Proxy.newProxyInstance(connectionCallbacksClass.getClassLoader(),
				new Class[] { connectionCallbacksClass },
				new ConnectionCallbacksProxy(call));
		}

		public ConnectionCallbacks callback;

		public ConnectionCallbacksProxy(final ConnectionCallbacks call)
		{
			callback = call;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
		{
			try
			{
				// Calls are matched by equality with the bound Method objects; anything else, such
				// as Object's toString, is run on callback itself.
				if (method.equals(onConnectedMethod))
					callback.onConnected((Bundle) args[0]);
				else if (method.equals(onDisconnectedMethod))
					callback.onDisconnected();
				else
					return method.invoke(callback, args);
			}
			catch (final Throwable ignored)
			{ }
			// Any throwable from the app callback is swallowed, and null is what a void native
			// method expects.
			return null;
		}
	}

	/**
	 * Connection Failed Callback
	 * */
	public static class ResultCallbackProxy implements InvocationHandler
	{
		public static Object createProxy(final ResultCallback call)
		{
			return Proxy.newProxyInstance(connectionFailedClass.getClassLoader(),
				new Class[] { connectionFailedClass },
				new ResultCallbackProxy(call));
		}

		public ResultCallback callback;

		public ResultCallbackProxy(final ResultCallback call)
		{
			callback = call;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
		{
			try
			{
				// The native connection result is wrapped in LegacyActivityResult before reaching
				// the app.
				if (method.equals(onConnectionFailedMethod))
					callback.onResult(new LegacyActivityResult(args[0]));
				else
					return method.invoke(callback, args);
			}
			catch (final Throwable ignored)
			{ }
			return null;
		}
	}
}
