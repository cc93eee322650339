// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not served here; a
// sign-in service). Its sign-in screen (the client's sign-in intent) is answered by signInScreen,
// which signs in one made-up local account, Sam Skier <sam.skier@example.com>: as the real screen,
// it puts that Google account on the device, keeps it as the last signed-in account and returns it
// in the result data. Signing out forgets it. Only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EMAIL = "sam.skier@example.com", ACCOUNT_EXTRA = "googleSignInAccount";

    public static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The sign-in screen's answer when the skier signs in: the result data for RESULT_OK. */
    public static Intent signInScreen(Context context) {
        AccountManager.get(context).addAccountExplicitly(new Account(EMAIL, "com.google"), null, null);
        lastSignedInAccount = new GoogleSignInAccount(EMAIL);
        return new Intent().putExtra(ACCOUNT_EXTRA, EMAIL);
    }

    /** The account a sign-in result carries; without one (a cancelled sign-in) the task fails. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(ACCOUNT_EXTRA)) return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(ACCOUNT_EXTRA)));
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
