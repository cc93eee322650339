/*
 * Turns an OkHttp response into a String in mode 0, or a Bitmap in any other mode, and hands the
 * outcome to an AsyncLoader.Callback by posting a runnable to TappedApp.mainHandler. Success posts
 * BytesSuccessRunnable and a non-2xx status posts BytesHttpErrorRunnable. A throw while reading or
 * decoding posts BytesExceptionRunnable, and a failed call posts IoErrorRunnable. The body is read
 * here, on OkHttp's thread.
 */
package app.data;

import android.graphics.BitmapFactory;

import com.welriria.app.TappedApp;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public class BytesResponseHandler implements okhttp3.Callback
{
	public final AsyncLoader.Callback callback;
	public final int mode;

	public BytesResponseHandler( AsyncLoader loader, AsyncLoader.Callback callback, int mode )
	{
		this.callback = callback;
		this.mode = mode;
	}

	@Override
	public void onResponse( Call call, Response response )
	{
		try
		{
			ResponseBody body = response.body();
			try
			{
				if (!response.isSuccessful())
				{
					TappedApp.mainHandler.post(new BytesHttpErrorRunnable( this, response));
				}
				else
				{
					Object data;
					if ( this.mode == 0 ) data = response.body().string();
					else
					{
						byte[] bytes = response.body().bytes();
						// decodeByteArray returns null for bytes it cannot decode, so onSuccess
						// may receive null.
						data = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
					}
					TappedApp.mainHandler.post( new BytesSuccessRunnable( this, data ) );
				}

			}
			finally
			{
				if (body != null) body.close();
			}
		}
		catch ( Exception e )
		{
			TappedApp.mainHandler.post( new BytesExceptionRunnable( this, e ) );
		}
	}

	@Override
	public void onFailure( Call call, IOException e )
	{
		TappedApp.mainHandler.post( new IoErrorRunnable( this, e ) );
	}
}
