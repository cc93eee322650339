/*
 * Serves as the result callback for a Drive change-listener registration, writing an info log
 * entry under the tag "Drive Manager" when the returned status succeeds.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;


public class DriveChangeListener implements ResultCallback<Status> {
    public DriveChangeListener (DriveManager mgr) {}

    @Override
    public void onResult(Status status)
    {
        // Logs only when the status is a success.
        if (status.isSuccess())
            Log.i("Drive Manager", "Change Listener Attached");
    }
}
