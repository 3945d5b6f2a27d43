/*
 * Stand-in for com.google.android.gms.location.LocationRequest (play-services-location): the
 * fused location provider runs inside the Google Play services app, which no machine here has.
 * Says how often and how precisely FusedLocationProviderClient should deliver locations.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60 * 60 * 1000;
    long fastestInterval = interval / 6;
    // 102 is balanced power accuracy, the default.
    int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
