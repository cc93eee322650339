// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream();
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
        return PendingResults.immediatePendingResult(Drive.UNAVAILABLE);
    }

    public void discard(GoogleApiClient client) {
    }
}
