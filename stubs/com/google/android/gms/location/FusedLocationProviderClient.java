/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient
 * (play-services-location): the fused provider runs inside the Google Play services app, which
 * no machine here has. This client hands on to android.location.LocationManager: the last
 * location is the newest last known fix of the GPS and network providers; updates come from the
 * network provider, and from GPS as well for PRIORITY_HIGH_ACCURACY requests, at the request's
 * interval, no more often than its fastest interval, on the given Looper.
 * Without location permission LocationManager throws SecurityException, as the real client does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return Tasks.forResult(best);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private long lastDelivery = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                long now = android.os.SystemClock.elapsedRealtime();
                if (lastDelivery != Long.MIN_VALUE && now - lastDelivery < request.fastestInterval) {
                    return;
                }
                lastDelivery = now;
                List<Location> locations = Collections.singletonList(location);
                callback.onLocationResult(LocationResult.create(locations));
            }
        };
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            boolean wanted = provider.equals(LocationManager.NETWORK_PROVIDER)
                    || request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
            if (wanted && providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.interval, 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
            }
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
