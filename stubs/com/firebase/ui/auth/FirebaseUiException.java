/*
 * Stand-in for com.firebase.ui.auth.FirebaseUiException (FirebaseUI firebase-ui-auth): the
 * FirebaseUI sign-in screens need Firebase Auth on Google's servers, which no machine here
 * reaches. Why a FirebaseUI sign-in failed: an error code and a message.
 */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
