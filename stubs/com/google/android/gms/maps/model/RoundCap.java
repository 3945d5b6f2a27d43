/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.RoundCap: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
