/*
 * Checks metadata fetched for a Drive resource and, when the resource is in the Drive trash,
 * alerts the user with the manager's data folder name so it can be moved out.
 */
package app.data;

import com.welriria.app.TappedApp;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveResource;

import app.drawable.DrawableResources;

public class DriveTrashCallback implements ResultCallback<DriveResource.MetadataResult> {
    public final DriveManager syncManager;

    public DriveTrashCallback(DriveManager manager) {
        syncManager = manager;
    }

    @Override
    public void onResult(DriveResource.MetadataResult result) {
        // A failed metadata fetch shows nothing; only a successful result is checked for the
        // trashed state.
        if (result.getStatus().isSuccess()) {
            if (result.getMetadata().isTrashed()) {
                TappedApp.showAlert(DrawableResources.ic_note, "Tracking log data are in Google Drive trash",
                        "To prevent permanent loss of data move data \"" + syncManager.dataFolderName + "\" out of Google Drive Trash.");
            }
        }
    }
}
