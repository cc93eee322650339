/*
 * Posted by StringResponseHandler for a non-2xx response; run wraps the status code in an
 * Exception, such as "HTTP response code 500", and passes it to the callback's onError.
 */
package app.data;

import okhttp3.Response;

public class StringHttpErrorRunnable implements Runnable
{
	public final StringResponseHandler handler;
	public final Response response;

	public StringHttpErrorRunnable( StringResponseHandler handler, Response response )
	{
		this.handler = handler;
		this.response = response;
	}

	@Override
	public void run()
	{
		Exception e = new Exception( "HTTP response code " + this.response.code() );
		this.handler.callback.onError( e );
	}
}
