package app.detail;

import android.graphics.Bitmap;

import app.data.AsyncLoader;

/**
 * Hands a loaded image to the contact detail fragment and reloads the section 0 row at rowIndex.
 */
public class BitmapCallback extends AsyncLoader.Callback
{
    public final ContactDetailFragment owner;
    public final int rowIndex;

    public BitmapCallback(ContactDetailFragment owner, int rowIndex)
    {
        super();
        this.owner = owner;
        this.rowIndex = rowIndex;
    }

    @Override
    public void onSuccess(Object context)
    {
        // A null result leaves the cached image and the row unchanged.
        if (context != null)
        {
            //Cache the loaded image and refresh its row
            owner.image = (Bitmap)context;
            owner.reloadRow(owner.new IndexPath(0, rowIndex));
        }
    }

    @Override
    public void onError(Exception e)
    {
        e.printStackTrace();
    }
}
