// Stand-in for GoogleAuthUtil (com.google.android.gms:play-services-auth, not served here; part of
// the sign-in service): the OAuth token call that GoogleAccountCredential makes. A Google account
// on the device (Google Sign-In's stand-in adds the one it signs in) gets a local access token,
// "local-" and its name, which the Drive replacement (stubs/server/drive) takes as that account's;
// another name is refused as the service refuses it. Only the members the library calls.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            if (account.name.equals(accountName)) return "local-" + accountName;
        throw new GoogleAuthException("BadUsername");
    }

    /** Called after the server refused a token: local tokens stay valid, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
