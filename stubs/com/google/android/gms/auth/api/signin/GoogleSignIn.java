/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth): Google
 * sign-in runs in the Google Play services app against Google's servers, neither of which any
 * machine here has. getSignedInAccountFromIntent reads the account from the result intent of
 * the sign-in activity. Its extras (whoever delivers the result, e.g. a test, sets them):
 *   "id_token" String: the Google ID token (a JWT); the account is present only with this extra
 *   "email"    String: the account's e-mail address (optional)
 * Without "id_token" (or with a null intent) the task fails with ApiException status 12501,
 * sign-in cancelled, which is what an unanswered picker amounts to.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data != null ? data.getStringExtra("id_token") : null;
        if (idToken == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken, data.getStringExtra("email")));
    }
}
