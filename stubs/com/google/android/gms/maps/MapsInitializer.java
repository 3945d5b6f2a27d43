/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer: the Maps SDK
 * (play-services-maps) loads its renderer from the Google Play services app, which no machine
 * here has. The stand-in map classes need no set-up, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return com.google.android.gms.common.ConnectionResult.SUCCESS;
    }
}
