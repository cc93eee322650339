/*
 * Delivers a result to the callback's onSuccess; an exception thrown by onSuccess goes to the same
 * callback's onError instead of escaping run.
 */
package app.data;

public class BytesSuccessRunnable implements Runnable
{
	public final BytesResponseHandler handler;
	public final Object result;

	public BytesSuccessRunnable( BytesResponseHandler handler, Object result )
	{
		this.handler = handler;
		this.result = result;
	}

	@Override
	public void run()
	{
		try
		{
			this.handler.callback.onSuccess( this.result );
		}
		catch ( Exception e )
		{
			this.handler.callback.onError( e );
		}
	}
}
