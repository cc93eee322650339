package app.detail;

import android.graphics.Bitmap;

import app.data.AsyncLoader;

/**
 * Hands a loaded image to the contact detail fragment and reloads the row at section, rowIndex.
 */
public class BitmapCallback extends AsyncLoader.Callback
{
    public final ContactDetailFragment owner;
    public final int section;
    public final int rowIndex;

    public BitmapCallback(ContactDetailFragment owner, int section, int rowIndex)
    {
        super();
        this.owner = owner;
        this.section = section;
        this.rowIndex = rowIndex;
    }

    @Override
    public void onSuccess(Object context)
    {
        // A null result leaves the cached image and the row unchanged.
        if (context != null)
        {
            //Cache the loaded image and refresh its row
            owner.images.put(section, (Bitmap)context);
            owner.reloadRow(owner.new IndexPath(section, rowIndex));
        }
    }

    @Override
    public void onError(Exception e)
    {
        e.printStackTrace();
    }
}
