/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth):
 * the account picker lives in the Google Play services app, which no machine here has.
 * getSignInIntent gives an intent for that picker; nothing here answers it, so the result comes
 * back empty (cancelled) unless whoever delivers the result hands in an account (see
 * GoogleSignIn for the extras).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Carries the options as extras "server_client_id" (String) and "request_email" (boolean). */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("server_client_id", options.serverClientId)
                .putExtra("request_email", options.requestEmail);
    }
}
