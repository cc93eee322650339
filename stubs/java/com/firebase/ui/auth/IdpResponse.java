// Stand-in for FirebaseUI Auth's IdpResponse (see AuthUI): a result intent carries no response.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static IdpResponse fromResultIntent(Intent intent) {
        return null;
    }
}
