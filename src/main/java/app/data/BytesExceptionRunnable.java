/*
 * Carries an exception caught while handling a response to the main handler, where run passes it
 * unchanged to the callback's onError.
 */
package app.data;

public class BytesExceptionRunnable implements Runnable
{
	public final BytesResponseHandler handler;
	public final Exception exception;

	public BytesExceptionRunnable( BytesResponseHandler handler, Exception exception )
	{
		this.handler = handler;
		this.exception = exception;
	}

	@Override
	public void run()
	{
		this.handler.callback.onError( this.exception);
	}
}
