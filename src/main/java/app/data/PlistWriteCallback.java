/*
 * Logs a failed commit from setItem; a successful commit needs no further step.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;


public class PlistWriteCallback implements ResultCallback<Status> {
	public PlistWriteCallback(DriveManager owner) {}

	@Override
	public void onResult(Status s) {
		if (!s.isSuccess()) Log.e("Drive Manager", "Error writing plist");
	}
}
