/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Circle: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 * A circle kept by GoogleMap; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }
}
