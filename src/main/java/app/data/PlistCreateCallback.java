/*
 * Handles the result of creating a plist in setItem: a failure is logged, and a success requeries
 * the app folder so the new file's id enters fileIds.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFolder;

public class PlistCreateCallback implements ResultCallback<DriveFolder.DriveFileResult> {
	public final DriveManager owner;
	public PlistCreateCallback(DriveManager store) {owner = store;}

	@Override
	public void onResult(DriveFolder.DriveFileResult s) {
		if (!s.getStatus().isSuccess()) Log.e("Drive Manager", "Error creating plist");
		else DriveManager.runQuery(owner);
	}
}
