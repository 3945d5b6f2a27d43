/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 * A camera move that GoogleMap works out against its current camera and view size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;
    final CameraPosition position;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
        this.position = position;
    }
}
