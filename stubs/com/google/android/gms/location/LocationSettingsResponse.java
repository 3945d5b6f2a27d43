/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse
 * (play-services-location): the settings check runs inside the Google Play services app, which
 * no machine here has. The result of a check that passed.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
