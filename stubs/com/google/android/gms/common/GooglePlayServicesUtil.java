/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (play-services-base): the
 * real one asks whether the Google Play services app is installed and current, and no machine
 * here has that app. The Play services parts this app calls (maps, location, geofencing,
 * sign-in) are the stand-ins under stubs/, which are always present, so they are reported as
 * available. The error dialog shows the real error string of the code it is given.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Null for SUCCESS, as there is nothing to fix. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(GooglePlayServicesUtilLight.getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
