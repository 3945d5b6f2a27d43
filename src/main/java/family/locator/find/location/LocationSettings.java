/*
 * Static helpers that report whether any location provider is on and that open the system location
 * settings screen.
 */
package family.locator.find.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationSettings {

    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider being on counts as enabled, so a network-only setup passes the check in
        // GeofenceManager.addGeofences.
        return gps_enabled || network_enabled;
    }

    public static void openLocationSettings(Activity activity){
        try {
            // Request code 1001 comes back in the activity's onActivityResult. If starting the
            // settings screen throws, the exception is printed and ignored.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1001);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
