// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Drive {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {}, new Api.ClientKey<>());
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appfolder");
    public static final DriveApi DriveApi = new DriveApi();

    static final Status UNAVAILABLE = new Status(CommonStatusCodes.API_NOT_CONNECTED,
            "The Google Drive Android API is no longer available");
}
