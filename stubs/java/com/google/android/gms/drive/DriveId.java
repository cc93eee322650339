// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive;

public class DriveId {
    final String encoded;

    DriveId(String encoded) {
        this.encoded = encoded;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith("DriveId:"))
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        return new DriveId(encoded);
    }

    public DriveFile asDriveFile() {
        return new DriveFile();
    }
}
