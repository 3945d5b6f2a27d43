/*
 * Two separate Activity helpers. One opens a square image cropper; the other checks whether the
 * device location settings meet a high-accuracy request and, if they don't, asks the user to
 * change them. Both report back only through the activity's result callback.
 */
package family.locator.find.util;

import android.app.Activity;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.yalantis.ucrop.UCrop;

public class LocationHelper {

    public static void startCrop(Activity activity, Uri photoUri, Uri saveImageUri) {
        UCrop.Options options = new UCrop.Options();
        options.setShowCropGrid(false);
        options.setShowCropFrame(false);
        // The 1:1 aspect ratio forces a square crop, written to saveImageUri; the grid and frame
        // overlays are hidden.
        UCrop uCrop = UCrop.of(photoUri, saveImageUri)
                .withAspectRatio(1, 1)
                .withOptions(options);
        uCrop.start(activity);
    }


    public static void requestLocationSettings(final Activity activity) {
        if (activity == null) {
            return;
        }
        LocationRequest request = LocationRequest.create();
        // The request asks for updates every 10 s, never faster than every 5 s, at high accuracy;
        // it is used here only for the settings check.
        request.setInterval(10000);
        request.setFastestInterval(5000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request);
        SettingsClient client = LocationServices.getSettingsClient(activity);
        client.checkLocationSettings(builder.build())
                .addOnFailureListener(activity, e -> {
                    if (e instanceof ResolvableApiException) {
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // Shows the system settings dialog; the user's answer arrives in the
                            // activity's onActivityResult with request code 9898.
                            resolvable.startResolutionForResult(activity, 9898);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // the resolution dialog could not be shown
                        }
                    }
                });
    }

}
