/*
 * Stand-in for com.google.firebase.FirebaseApp (firebase-common): the real one sets up the
 * Firebase SDKs, whose work needs Google's servers, which no machine here reaches. This one only
 * keeps the application context for the stand-ins that store something on the device
 * (FirebaseInstanceId). As with the real one, FirebaseInitProvider initialises it at start-up.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
