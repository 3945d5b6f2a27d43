/*
 * Sends analytics events to Firebase Analytics, always through the application context, with or
 * without a parameter bundle.
 */
package family.locator.find.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * For Log events analytics events
 */


public class EventLogger {

    public static void logEvent(Context context, String action) {
        logEventWithParams(context, action, null);
    }

    public static void logEventWithParams(Context context, String event, Bundle params) {
        // A null context drops the event silently instead of throwing.
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        logEventSafely(applicationContext, event, params);
    }

    private static void logEventSafely(Context context, String event, Bundle param) {
        try {
            // Exceptions from the analytics call are printed and swallowed, so logging can never
            // crash the caller.
            FirebaseAnalytics.getInstance(context).logEvent(event, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
