// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

public class DriveFolder extends DriveResource {
    public static class DriveFileResult implements Result {
        public Status getStatus() {
            return Drive.UNAVAILABLE;
        }
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
            DriveContents contents) {
        return PendingResults.immediatePendingResult(new DriveFileResult());
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        return PendingResults.immediatePendingResult(new DriveApi.MetadataBufferResult());
    }
}
