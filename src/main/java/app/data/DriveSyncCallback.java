/*
 * Receives the result of a Drive sync request, logs an error when it did not succeed, and then
 * runs the DriveManager query for its manager whether or not the sync succeeded.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;


public class DriveSyncCallback implements ResultCallback<Status> {
    public final DriveManager manager;

    public DriveSyncCallback(DriveManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Status status) {
        if (!status.isSuccess()) {
            Log.e("Drive Manager", "Failed to Sync");
        }
        DriveManager.runQuery(manager);
    }
}
