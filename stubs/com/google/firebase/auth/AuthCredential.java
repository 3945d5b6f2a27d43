/*
 * Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth): Firebase Auth checks
 * credentials on Google's servers, which no machine here reaches. A provider name and the
 * token that provider issued.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
