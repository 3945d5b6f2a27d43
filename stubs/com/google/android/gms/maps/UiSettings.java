/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 * Keeps the map's control settings; no controls are drawn.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
