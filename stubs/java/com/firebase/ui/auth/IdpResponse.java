// Stand-in for FirebaseUI Auth's IdpResponse (see AuthUI): the signed-in user's e-mail that the
// sign-in screen's result data carries; a cancelled sign-in carries none.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA = "extra_idp_response";

    final String email;

    IdpResponse(String email) {
        this.email = email;
    }

    public static IdpResponse fromResultIntent(Intent intent) {
        return intent == null || !intent.hasExtra(EXTRA) ? null : new IdpResponse(intent.getStringExtra(EXTRA));
    }
}
