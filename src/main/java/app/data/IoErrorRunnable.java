/*
 * Forwards a transport-level IOException from OkHttp's onFailure to the callback's onError once
 * the posted runnable runs.
 */
package app.data;

import java.io.IOException;

public class IoErrorRunnable implements Runnable
{
	public final BytesResponseHandler handler;
	public final IOException exception;

	public IoErrorRunnable( BytesResponseHandler handler, IOException exception )
	{
		this.handler = handler;
		this.exception = exception;
	}

	@Override
	public void run()
	{
		this.handler.callback.onError( this.exception );
	}
}
