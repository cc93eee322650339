// Stand-in for play-services-auth's UserRecoverableAuthException (see GoogleAuthUtil): the token
// call's refusal that an activity (the intent) can resolve. The library's handlers name it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
