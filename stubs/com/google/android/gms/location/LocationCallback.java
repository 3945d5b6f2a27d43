/*
 * Stand-in for com.google.android.gms.location.LocationCallback (play-services-location): the
 * fused location provider runs inside the Google Play services app, which no machine here has.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
