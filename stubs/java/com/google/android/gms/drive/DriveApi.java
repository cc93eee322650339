// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {
    public static class DriveContentsResult implements Result {
        public Status getStatus() {
            return Drive.UNAVAILABLE;
        }

        public DriveContents getDriveContents() {
            return null;
        }
    }

    public static class MetadataBufferResult implements Result {
        public Status getStatus() {
            return Drive.UNAVAILABLE;
        }

        public MetadataBuffer getMetadataBuffer() {
            return new MetadataBuffer();
        }
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(new DriveContentsResult());
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(Drive.UNAVAILABLE);
    }
}
