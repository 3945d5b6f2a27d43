/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid): real push tokens are
 * issued by Google's FCM servers, which no machine here reaches. This one makes a random token
 * once per install and keeps it in the SharedPreferences file "com.google.firebase.iid"
 * (key "token"); nothing can be pushed to it from outside (see FirebaseMessagingService).
 * Needs the default FirebaseApp (FirebaseInitProvider sets it up at start-up).
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private final SharedPreferences prefs;

    private FirebaseInstanceId(FirebaseApp app) {
        prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", 0);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public synchronized String getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = random(16) + ":" + random(105);
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
