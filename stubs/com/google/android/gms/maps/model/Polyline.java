/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 * A line kept by GoogleMap; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
    }
}
