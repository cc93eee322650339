/*
 * Exposes a single static content Uri field, initially null.
 */
package app.provider.uri;

import android.net.Uri;

public class LocationUris
{
	public static Uri contentUri = null;
}
