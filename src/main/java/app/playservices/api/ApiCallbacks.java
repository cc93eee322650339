/*
 * Declares the two callback interfaces that the reflection proxies forward native connection,
 * disconnection and failure calls to.
 */
package app.playservices.api;

import android.os.Bundle;

public class ApiCallbacks
{
	public interface ConnectionCallbacks
	{
		void onConnected(final Bundle data);

		void onConnectedNoArgs();

		void onDisconnected();
	}

	public interface ResultCallback
	{
		void onResult(final ApiResult result);
	}
}
