/*
 * Static helpers for checking, requesting and reporting Android runtime permissions, centred on
 * location. The location helpers reduce access to the strings "always", "whenUse" or "denied", and
 * treat API 28 and lower, which has no separate background permission, as "always" once foreground
 * location is held. hasAllPermissions checks both the app-op and the permission grant for each
 * entry. dispatchPermissionResult splits a request result into granted and denied lists for any
 * receiver that implements PermissionCallback, while hasPermanentlyDenied and openAppSettings
 * cover the case where the user can no longer be asked.
 */
package family.locator.find.helper.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

import family.locator.find.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    public static final String[] locationPermissions = new String[]{
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
    };
    /**
     * Includes the two foreground permissions as well as the background one.
     */
    public static final String[] backgroundLocationPermissions = new String[]{
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
    };

    public static final String[] storagePermissions = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };
    public static final String[] contactsPermissions = new String[]{
            "android.permission.READ_CONTACTS",
    };

    /**
     * Example: on API 30 with coarse and fine granted but background not, hasNormalPermission is
     * true and hasBack false, so "whenUse" is returned.
     */
    public static String getLocationPermissionState(Context context) {
        if (android.os.Build.VERSION.SDK_INT <= 28) {
            if (hasAllPermissions(context, locationPermissions)) {
                return "always";
            }
            return "denied";
        }

        // Checking with this process's own pid and uid gives the same answer as a self-permission
        // check.
        int checkBackPermission = context.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Process.myPid(),
                Process.myUid());
        boolean hasNormalPermission = hasAllPermissions(context, locationPermissions);
        boolean hasBack = checkBackPermission == PackageManager.PERMISSION_GRANTED;
        if (hasNormalPermission && hasBack) {
            return "always"; // 包括前台和后台一直是允许的
        } else if (hasNormalPermission) {
            return "whenUse"; // 只包括前台才允许
        }
        return "denied";
    }

    /**
     * The boolean form of getLocationPermissionState: true exactly when that method would return
     * "always".
     */
    public static boolean isBackgroundLocationGranted(Context context) {
        if (android.os.Build.VERSION.SDK_INT > 28) {
            int checkBackPermission = context.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Process.myPid(),
                    Process.myUid());
            boolean hasNormalPermission = hasAllPermissions(context, locationPermissions);
            return checkBackPermission == PackageManager.PERMISSION_GRANTED
                    && hasNormalPermission;
        } else {
            return hasAllPermissions(context, locationPermissions);
        }
    }


    /**
     * Below API 23 permissions are granted at install time, so true is returned. An empty list
     * also gives true. A permission with no matching app-op is skipped without checking its grant;
     * otherwise MODE_IGNORED on the op fails the check even when the permission itself is granted.
     */
    public static boolean hasAllPermissions(Context context, List<String> permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : permissions) {
            String op = AppOpsManagerCompat.permissionToOp(perm);
            if (TextUtils.isEmpty(op)) {
                continue;
            }
            int mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, context.getPackageName());
            if (mode == AppOpsManager.MODE_IGNORED) {
                return false;
            } else if (ContextCompat.checkSelfPermission(context, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAllPermissions(Context context, @NonNull String... perms) {
        return hasAllPermissions(context, Arrays.asList(perms));
    }

    /**
     * Any string other than the two listed, including null, counts as "always".
     */
    public static boolean isAlwaysState(String permissionState) {
        if (TextUtils.equals(permissionState, "whenUse") ||
                TextUtils.equals(permissionState, "denied")) {
            return false;
        }
        return true;
    }


    /**
     * permissions and grantResults are parallel arrays, so grantResults must be at least as long.
     * An empty result, such as a cancelled request, leaves both lists empty and no callback runs.
     * Each PermissionCallback receiver gets granted before denied and shares the same list
     * objects; other receivers are ignored.
     */
    public static void dispatchPermissionResult(int requestCode,
                                                @NonNull String[] permissions,
                                                @NonNull int[] grantResults,
                                                Object... receivers) {

        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        for (Object object : receivers) {

            if (!granted.isEmpty() && object instanceof PermissionCallback) {
                ((PermissionCallback) object).onPermissionsGranted(requestCode, granted);
            }

            if (!denied.isEmpty() && object instanceof PermissionCallback) {
                ((PermissionCallback) object).onPermissionsDenied(requestCode, denied);
            }
        }
    }

    /**
     * Opens this app's system settings page; requestCode lets the activity recognise the return in
     * onActivityResult. Returns false if the screen could not be started.
     */
    public static boolean openAppSettings(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug("permission Exception = " + e.toString());
            return false;
        }
    }

    /**
     * Below API 23 nothing is requested and only an error is logged.
     */
    public static void requestPermissions(@NonNull Activity activity,
                                          int requestCode,
                                          @NonNull String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.logError("Should never be requesting permissions on API < 23!");
            return;
        }
        ActivityCompat.requestPermissions(activity, perms,
                requestCode);
    }

    /**
     * Returns true as soon as any permission has no rationale to show; since that is also the case
     * before a permission was ever requested, pass only permissions just denied. Example: denied
     * [FINE, COARSE] with a rationale for FINE only gives true.
     */
    public static boolean hasPermanentlyDenied(Activity activity, List<String> perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (perms.size() == 0) {
            return false;
        }
        for (String perm : perms) {
            boolean shouldShowRationale =
                    activity.shouldShowRequestPermissionRationale(perm);
            if (!shouldShowRationale) {
                return true;
            }
        }
        return false;
    }


    /**
     * Receiver interface for dispatchPermissionResult, called with the request code and the
     * non-empty granted or denied permissions.
     */
    public interface PermissionCallback extends ActivityCompat.OnRequestPermissionsResultCallback {

        void onPermissionsGranted(int requestCode, @NonNull List<String> granted);

        void onPermissionsDenied(int requestCode, @NonNull List<String> denied);
    }
}
