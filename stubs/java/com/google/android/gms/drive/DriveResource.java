// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.events.ChangeListener;

public class DriveResource {
    public static class MetadataResult implements Result {
        public Status getStatus() {
            return Drive.UNAVAILABLE;
        }

        public Metadata getMetadata() {
            return null;
        }
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(new MetadataResult());
    }

    public PendingResult<Status> addChangeListener(GoogleApiClient client, ChangeListener listener) {
        return PendingResults.immediatePendingResult(Drive.UNAVAILABLE);
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(Drive.UNAVAILABLE);
    }
}
