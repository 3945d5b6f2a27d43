/*
 * Stand-in for com.firebase.ui.auth.IdpResponse (FirebaseUI firebase-ui-auth): the real
 * sign-in screens verify a phone number by SMS through Firebase Auth on Google's servers, which
 * no machine here reaches, and sign the user in to FirebaseAuth before they return. This class
 * reads the result intent of those screens. Its extras (whoever delivers the result, e.g. a
 * test, sets them):
 *   "phone_number"  String: the verified number (E.164, e.g. "+16502530000") of a finished sign-in
 *   "error_code"    int: a FirebaseUI error code when the sign-in failed
 *   "error_message" String: the failure's message
 * A result with "phone_number" and no "error_code" completes the step the real screens do
 * before returning: the phone user (uid a stable hash of the number) becomes FirebaseAuth's
 * current user. A null intent, or one with neither extra, gives null (the user backed out).
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public final class IdpResponse {
    private final String phoneNumber;
    private final FirebaseUiException error;

    private IdpResponse(String phoneNumber, FirebaseUiException error) {
        this.phoneNumber = phoneNumber;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra("error_code")) {
            return new IdpResponse(null, new FirebaseUiException(resultIntent.getIntExtra("error_code", 0),
                    resultIntent.getStringExtra("error_message")));
        }
        String phoneNumber = resultIntent.getStringExtra("phone_number");
        if (phoneNumber == null) {
            return null;
        }
        FirebaseAuth.getInstance().updateCurrentUser(
                new FirebaseUser(FirebaseAuth.stableUid("phone:" + phoneNumber), null, null, phoneNumber, null));
        return new IdpResponse(phoneNumber, null);
    }

    public FirebaseUiException getError() {
        return error;
    }

    @Override
    public String toString() {
        return "IdpResponse{" + (error != null ? "error " + error.getErrorCode() : phoneNumber) + "}";
    }
}
