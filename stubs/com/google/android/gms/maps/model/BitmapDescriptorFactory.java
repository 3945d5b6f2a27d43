/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory: the Maps
 * SDK (play-services-maps) needs the Google Play services app, which no machine here has.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }
}
