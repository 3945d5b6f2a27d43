/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.CircleOptions: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 * What GoogleMap.addCircle makes a circle from; the radius is in metres.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = 0xff000000;
    float strokeWidth = 10;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
