package app.device;

import android.content.Context;
import android.database.Cursor;

/**
 * Reads the photo of a contact row (the device owner's profile card).
 */
public class ContactPhotoLoader
{
	/**
	 * The photo the row's photo_uri names, or null when it has none or it cannot be read.
	 */
	public static BitmapEncoder loadPhoto(Context context, Cursor cursor)
	{
		int column = cursor.getColumnIndex("photo_uri");
		String uri = (column >= 0) ? cursor.getString(column) : null;
		if (StringUtils.isEmpty(uri)) {
			return null;
		}
		BitmapEncoder photo = new BitmapEncoder(uri, 0);
		return (photo.bitmap != null) ? photo : null;
	}
}
