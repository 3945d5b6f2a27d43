/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Cap: the Maps SDK
 * (play-services-maps) needs the Google Play services app, which no machine here has.
 * The shape drawn at a polyline's start or end.
 */
package com.google.android.gms.maps.model;

public class Cap {
}
