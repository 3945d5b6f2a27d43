/*
 * Keeps one app-wide registration of circular geofences with Play services, so that their enter
 * and exit transitions are delivered to GeofenceBroadcastReceiver. Callers first pass regions to
 * setRegions, which unregisters the fences tied to the receiver's PendingIntent and rebuilds the
 * local list. They then call addGeofences, which registers that list only after checking Play
 * services, a stored connect flag, location providers and background-location permission. The
 * context and client are obtained lazily and fall back to the application context. The same cached
 * PendingIntent is used for adding and removing, so removal targets what was added.
 */
package family.locator.find.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import family.locator.find.IFindApplication;
import family.locator.find.util.Logger;
import family.locator.find.util.PrefsHelper;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.network.bean.RegionBean;

import java.util.ArrayList;

public class GeofenceManager {

    /**
     * Holds the first context it is given for the life of the process. Contexts passed to later
     * getInstance calls are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile GeofenceManager instance;
    private Context context;
    private GeofencingClient geofencingClient;
    private PendingIntent pendingIntent;
    private ArrayList<Geofence> geofences;

    /**
     * A null context leaves context and client unset; ensureContext and ensureClient fill them in
     * on first use.
     */
    private GeofenceManager(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * Double-checked locking on the volatile field, so concurrent first calls create a single
     * instance.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GeofenceManager.class) {
                if (instance == null) {
                    instance = new GeofenceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Falls back to the application context when none was kept. Every public path calls this,
     * directly or through ensureClient, before using context.
     */
    private boolean ensureContext() {
        if (context != null) {
            return true;
        }
        context = IFindApplication.getAppContext();
        return context != null;
    }

    private boolean ensureClient() {
        if (!ensureContext()) {
            return false;
        }
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(context);
        }
        return geofencingClient != null;
    }

    private boolean isGoogleConnected() {
        if (!ensureContext()) {
            return false;
        }
        // Reads a stored boolean rather than querying Play services, and a missing preference
        // counts as not connected.
        return (boolean) PrefsHelper.getValue(context, "pref_bool_google_connect_status", false);
    }

    /**
     * Replaces the fence list but does not register it; addGeofences must be called afterwards for
     * the new regions to take effect. Old fences are unregistered even when list is null, which
     * leaves an empty list.
     */
    public void setRegions(ArrayList<RegionBean> list) {
        if (geofences == null) {
            geofences = new ArrayList<>();
        }
        removeGeofences();
        geofences.clear();
        if (list == null) {
            return;
        }
        for (RegionBean region : list) {
            // Each region becomes a fence that never expires and watches both enter and exit. Its
            // region id is the request id, so the receiver can load the region again.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(region.getRegionId())
                    .setCircularRegion(region.getRegionLatitude(), region.getRegionLongitude(), region.getRegionRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
            geofences.add(geofence);
        }
    }

    /**
     * Removal is asynchronous, and the listeners only log the outcome. Removing by PendingIntent
     * clears every fence registered through that intent, not just the current list.
     */
    public void removeGeofences(){
        if (ensureClient()) {
            geofencingClient.removeGeofences(getPendingIntent()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Logger.logError("close geofence success...");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Logger.logError("close geofence failed...");
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    public void addGeofences() {
        // The checks run in order, and the first one that fails sets msg, which is logged at the
        // end. For example, if Play services is available but the connect flag is false, msg
        // becomes the not-connected text and the later checks are skipped.
        String msg = null;
        if (!ensureContext()) {
            msg = "Application Context is not set!! Please call GeofenceSngleton.init() with proper application context";
        } else {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                msg = "google service unable!!!";
            } else if (!isGoogleConnected()) {
                msg = "google service not connect!!!";
            } else if (!LocationSettings.isLocationEnabled(context)) {
                msg = "GPS unable!!!";
            } else if (geofences == null || geofences.size() <= 0) {
                msg = "region empty!!!";
            } else {
                if (ensureClient()) {
                    // Without background-location permission nothing is registered and, because of
                    // the return below, nothing is logged either.
                    if (hasPermission()) {
                        geofencingClient.addGeofences(buildRequest(), getPendingIntent()).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Logger.logError("geofence open success...");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Logger.logError("geofence open failed...");
                            }
                        });
                    }
                    return;
                } else {
                    msg = "geofence client unable --> null !!!";
                }
            }
        }
        Logger.logError(msg);
    }

    /**
     * Built once and reused. The broadcast targets the receiver with request code 0 and
     * FLAG_UPDATE_CURRENT, so the system resolves every call to the same PendingIntent.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private GeofencingRequest buildRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Passing 0 sets none of the enter, exit or dwell initial-trigger flags, so fences the
        // device is already inside do not fire at registration.
        builder.setInitialTrigger(0);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private boolean hasPermission() {
        if (!ensureContext()) {
            return false;
        }
        return PermissionUtils.isBackgroundLocationGranted(context);
    }
}
