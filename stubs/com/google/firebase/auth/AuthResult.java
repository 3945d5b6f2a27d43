/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth): Firebase Auth signs in on
 * Google's servers, which no machine here reaches. The outcome of a sign-in; the signed-in
 * user is FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

public interface AuthResult {
}
