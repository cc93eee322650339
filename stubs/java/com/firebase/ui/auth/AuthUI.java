// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth, not resolvable here; a sign-in
// UI). Its sign-in screen (the intent the builder makes) is answered by signInScreen, which signs
// in one made-up local account, Sam Skier <sam.skier@example.com> (uid "sam-skier"): as the real
// screen, it signs that user in to Firebase Auth and returns its IdpResponse in the result data.
// Signing out signs it out. Only the members the app calls.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    /** The sign-in screen's answer when the skier signs in: the result data for RESULT_OK. */
    public static Intent signInScreen() {
        FirebaseAuth.getInstance().signIn(new FirebaseUser("sam-skier"));
        return new Intent().putExtra(IdpResponse.EXTRA, "sam.skier@example.com");
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        final Intent intent = new Intent("com.firebase.ui.auth.SIGN_IN");

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            String[] ids = new String[providers.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = providers.get(i).providerId;
            intent.putExtra("providers", ids);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            intent.putExtra("logo", logo);
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            intent.putExtra("theme", theme);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
