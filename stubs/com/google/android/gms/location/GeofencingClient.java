/*
 * Stand-in for com.google.android.gms.location.GeofencingClient (play-services-location): the
 * real client registers geofences with the Google Play services app, which watches the device's
 * position and no machine here has. This client keeps the registered geofences per
 * PendingIntent; nothing watches them, so events come only from whoever sends the PendingIntent
 * an intent in the form GeofencingEvent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private final Map<PendingIntent, List<Geofence>> registered = new HashMap<>();

    GeofencingClient() {
    }

    /** A geofence with the request id of one already registered replaces it. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            for (List<Geofence> list : registered.values()) {
                list.removeIf(old -> old.getRequestId().equals(geofence.getRequestId()));
            }
        }
        List<Geofence> list = registered.get(pendingIntent);
        if (list == null) {
            list = new ArrayList<>();
            registered.put(pendingIntent, list);
        }
        list.addAll(request.geofences);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        registered.remove(pendingIntent);
        return Tasks.forResult(null);
    }
}
