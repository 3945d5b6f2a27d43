/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 * Names the image a marker shows: a drawable resource id or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
