package family.locator.find.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Asks once to exempt the app from battery optimization, so that background location keeps
 * running: the settings page opens with request 2004, and once more with 2005 if the user came
 * back without the exemption.
 */
public class DeviceManager {

    public static void checkDevice(Activity activity) {
        if (isIgnoringBatteryOptimizations(activity)
                || PrefsHelper.settingPrefs(activity).getBoolean("pref_device_checked", false)) {
            return;
        }
        PrefsHelper.settingPrefs(activity).edit().putBoolean("pref_device_checked", true).apply();
        activity.startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 2004);
    }

    public static void handleSettingsResult(Activity activity, boolean secondRequestReturned) {
        if (!secondRequestReturned && !isIgnoringBatteryOptimizations(activity)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 2005);
        }
    }

    /**
     * The what's-new summary takes the device check's turn at launch, so the check follows it.
     */
    public static void onUpdateSummaryDismissed(Activity activity) {
        checkDevice(activity);
    }

    private static boolean isIgnoringBatteryOptimizations(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }
}
