/*
 * Receives the outcome of the event image fetch: a success stores the bitmap on the owning
 * EventDetailFragment and reloads section 0 at imageRow, and an error only prints its stack trace.
 */
package app.detail;

import android.graphics.Bitmap;

import app.data.AsyncLoader;

public class EventImageCallback extends AsyncLoader.Callback
{
	public final EventDetailFragment owner;
	//------------------------------------------------------------------------------
	public EventImageCallback(EventDetailFragment in)
	{
		owner = in;
	}
	//------------------------------------------------------------------------------
	@Override
	public void onSuccess(Object result)
	{
		// Assigned before the null check, so a null result clears image and the next bind fetches
		// again.
		owner.image = (Bitmap)result;
		if (result != null) {
			owner.reloadRow(owner.new IndexPath(0, owner.imageRow));
		}
	}
	//------------------------------------------------------------------------------
	@Override
	public void onError(Exception error)
	{
		error.printStackTrace();
	}

}
