/*
 * Stand-in for com.google.android.gms.location.GeofencingEvent (play-services-location): the
 * Google Play services app, which no machine here has, watches geofences and sends the
 * registered PendingIntent an intent describing what happened. This class reads such an intent.
 * Its extras (whoever sends the event, e.g. a test, sets them):
 *   "geofence_transition"  int: Geofence.GEOFENCE_TRANSITION_ENTER (1) or _EXIT (2); -1 if absent
 *   "geofence_request_ids" String[]: request ids of the geofences that triggered
 *   "geofence_error_code"  int: a GeofenceStatusCodes code when the event is an error; absent = none
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** Null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = null;
        String[] ids = intent.getStringArrayExtra("geofence_request_ids");
        if (ids != null) {
            geofences = new ArrayList<>();
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra("geofence_error_code", -1),
                intent.getIntExtra("geofence_transition", -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
