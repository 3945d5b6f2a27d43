/*
 * Guides the user toward working location access. It checks the location permission and whether
 * location is switched on, then shows the matching dialog, asks for permission through
 * PermissionX, or opens settings. checkLocation is the entry point, and it can limit each prompt
 * to one per minute using timestamps kept in preferences. showRefuseDialog shows a dialog once and
 * afterwards goes straight to GuideDialogs.
 */
package family.locator.find.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import family.locator.find.R;
import family.locator.find.location.LocationSettings;
import family.locator.find.helper.permission.PermissionUtils;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

public class LocationDialogHelper {

    /**
     * Returns true and stores the current time when more than 60000 ms have passed since the time
     * stored under timeKey; the 0 default makes the first call true. Example: with 100000 stored,
     * a call at 130000 returns false and keeps 100000, while a call at 170000 returns true and
     * stores 170000. The stored value must be a Long for the cast.
     */
    private boolean shouldShowGuide(Context context, String timeKey){
        long now = System.currentTimeMillis();
        Object lastTime = PrefsHelper.getValue(context, timeKey, 0L);
        if (lastTime == null || (now - (long)lastTime) > 60000) {//1 minute
            PrefsHelper.putValue(context, timeKey, now);
            return true;
        }
        else {
            return false;
        }
    }

    private void showGpsDialog(final Activity activity) {
        try {
            // 显示打开GPS的提示对话框
            EventLogger.logEvent(activity, "gps_dialog_show");
            final View dialogView = View.inflate(activity, R.layout.dialog_gps_msg, null);
            if (dialogView == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MaterialDialogSheet);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            // Back still closes the dialog; only touches outside it are ignored.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            View goButton = dialogView.findViewById(R.id.go_button);
            goButton.setOnClickListener(view -> {
                dialog.dismiss();
                EventLogger.logEvent(activity, "gps_dialog_request");
                LocationSettings.openLocationSettings(activity);
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openGpsSettings(Activity activity){
        try {
            // Exceptions from the guide are printed so the caller carries on normally.
            new GuideDialogs().showGuideIfNeeded(activity);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showLocateDialog(FragmentActivity activity, RequestCallback permissionCallback) {
        try {
            EventLogger.logEvent(activity, "locate_dialog_show");
            final View view = View.inflate(activity, R.layout.dialog_locate_msg, null);
            if (view == null) {
                return;
            }
            TextView msg = view.findViewById(R.id.tv_location_msg);
            View hint = view.findViewById(R.id.tv_location_hint);
            View ok = view.findViewById(R.id.tv_btn_ok);
            // Above API level P, a different message and an extra hint are shown. At P and below,
            // the hint is hidden.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                msg.setText(activity.getString(R.string.pre_dialog_msg));
                hint.setVisibility(View.VISIBLE);
            }
            else {
                msg.setText(activity.getString(R.string.pre_locate_dialog_msg));
                hint.setVisibility(View.GONE);
            }
            final Dialog dialog = new Dialog(activity, R.style.MyDialog);
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            ok.setOnClickListener(view1 -> {
                dialog.dismiss();
                // The OK button passes the caller's callback to requestLocationPermission, which
                // delivers the PermissionX result to it.
                requestLocationPermission(activity, permissionCallback);
                EventLogger.logEvent(activity, "locate_dialog_request");

            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestLocationPermission(FragmentActivity activity, RequestCallback permissionCallback) {
        if (activity == null) {
            return;
        }
        // Once the user is recorded as having denied, the permission prompt is skipped and app
        // settings open with request code 2001. This class reads that flag but never sets it.
        if (!PermissionUtils.isBackgroundLocationGranted(activity)) {
            boolean isDenied = PrefsHelper.getPermissionFlag(activity, "pre_location_denied_key");
            if (isDenied) {
                PermissionUtils.openAppSettings(activity, 2001);
                return;
            }
        }

        // Android Q and later request the background location permission set; older versions
        // request the plain location set.
        PermissionX.init(activity)
                .permissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PermissionUtils.backgroundLocationPermissions : PermissionUtils.locationPermissions)
                .request(permissionCallback);
    }

    public void checkLocation(FragmentActivity activity, boolean checkGuideTime, RequestCallback permissionCallback){
        if (activity == null) {
            return;
        }
        // Both states are read up front and lead to three outcomes. If both are fine, the guide
        // opens. If the permission is missing, the locate dialog shows. If the permission is
        // granted but location is off, the GPS dialog shows.
        boolean permissionGranted = PermissionUtils.isBackgroundLocationGranted(activity);

        boolean gpsEnabled = LocationSettings.isLocationEnabled(activity);
        if (permissionGranted && gpsEnabled) {
            openGpsSettings(activity);
            return;
        }

        if (!permissionGranted) {
            // With checkGuideTime, each dialog is throttled under its own key, so a permission
            // prompt does not hold back a GPS prompt. Passing false shows the dialog on every call
            // and leaves the stored times untouched.
            if (checkGuideTime && !shouldShowGuide(activity, "pref_long_last_time_of_permission_guide")) {
                return;
            }
            showLocateDialog(activity, permissionCallback);
        }
        else {
            if (checkGuideTime && !shouldShowGuide(activity, "pref_long_last_time_of_gps_guide")) {
                return;
            }
            showGpsDialog(activity);
        }
    };

    public void showRefuseDialog(FragmentActivity activity, RequestCallback permissionCallback) {
        if (activity == null) {
            return;
        }
        // The refusal dialog is shown only once. The flag is saved before the dialog is built, so
        // every later call goes to openGpsSettings, even if this first dialog never appeared.
        boolean isRefused = PrefsHelper.getPermissionFlag(activity, "pre_location_refuse_key");
        if (isRefused) {
            openGpsSettings(activity);
            return;
        }
        PrefsHelper.savePermission(activity, "pre_location_refuse_key", true);
        final View view = View.inflate(activity, R.layout.dialog_locate_refuse_msg, null);
        if (view == null) {
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.MaterialDialogSheet);
        alertBuilder.setView(view);
        final AlertDialog dialog = alertBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.go_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestLocationPermission(activity, permissionCallback);
            }
        });
        dialog.show();
    }
}
