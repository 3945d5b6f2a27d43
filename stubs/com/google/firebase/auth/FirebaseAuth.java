/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth): the real one verifies
 * credentials and keeps users on Google's servers, which no machine here reaches. This one
 * trusts the credential: a Google ID token that is a JWT gives the user's profile from its
 * payload (sub, name, email, picture), and the uid is a stable hash of the token's subject (of
 * the whole token when it is no JWT), so the same Google account always gets the same uid.
 * The signed-in user is kept in memory for the life of the process.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("credential has no ID token"));
        }
        JSONObject claims = new JSONObject();
        String[] parts = credential.idToken.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // not a JWT after all: no profile, uid from the whole token
            }
        }
        String picture = claims.optString("picture", null);
        currentUser = new FirebaseUser(stableUid(credential.provider + ":" + claims.optString("sub", credential.idToken)),
                claims.optString("name", null), claims.optString("email", null), null,
                picture != null ? Uri.parse(picture) : null);
        return Tasks.forResult(new AuthResult() {
        });
    }

    /** Makes the given user the signed-in one. */
    public Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(null);
    }

    /**
     * 28 characters, the length of a Firebase uid, from the SHA-256 of the key. Also used by the
     * FirebaseUI stand-in for phone users.
     */
    public static String stableUid(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                    .replace("-", "A").replace("_", "B").substring(0, 28);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
