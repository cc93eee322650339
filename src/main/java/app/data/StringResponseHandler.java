/*
 * Delivers an OkHttp response as a String to an AsyncLoader.Callback. The body is read on OkHttp's
 * thread and onSuccess is posted to TappedApp.mainHandler, while a non-2xx status is posted as
 * StringHttpErrorRunnable; the response is closed afterwards.
 */
package app.data;

import com.welriria.app.TappedApp;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class StringResponseHandler implements okhttp3.Callback
{
	public final AsyncLoader.Callback callback;

	public StringResponseHandler(AsyncLoader owner, AsyncLoader.Callback callback )
	{
		this.callback = callback;
	}

	@Override
	public void onFailure( Call call, IOException e )
	{
		// A transport failure calls onError directly on the thread OkHttp reports it on, not
		// through mainHandler.
		this.callback.onError( e );
	}

	@Override
	public void onResponse( Call call, Response response ) throws IOException
	{
		if ( !response.isSuccessful() )
		{
			// Request not successful
			TappedApp.mainHandler.post(new StringHttpErrorRunnable( this, response ) );
		}
		else
		{
			final String body = response.body().string();
			TappedApp.mainHandler.post( () -> this.callback.onSuccess( body ) );
		}
		response.close();
	}
}
