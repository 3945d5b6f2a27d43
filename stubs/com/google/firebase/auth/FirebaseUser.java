/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth): Firebase Auth keeps its
 * users on Google's servers, which no machine here reaches. A user's profile as the stand-in
 * FirebaseAuth worked it out from the credential (or as FirebaseUI's stand-in gave it).
 */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final String phoneNumber;
    private final Uri photoUrl;

    public FirebaseUser(String uid, String displayName, String email, String phoneNumber, Uri photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
