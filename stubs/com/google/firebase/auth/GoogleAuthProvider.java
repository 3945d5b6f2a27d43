/*
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth): Firebase Auth checks
 * credentials on Google's servers, which no machine here reaches.
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    /** The access token is not used by the stand-in. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
