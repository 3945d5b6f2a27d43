/*
 * Builds a one-line bracketed summary of the device: model, API level, screen resolution in pixels
 * and the app's version name. Any exception while gathering these values gives an empty string.
 */
package family.locator.find.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import family.locator.find.common.firebase.upgrade.UpgradeChecker;

public class DeviceInfo {

    public static String describeDevice(Context context) {
        String result = "";
        try {
            int apiVer = Build.VERSION.SDK_INT;
            String model = Build.MODEL;

            String version = UpgradeChecker.getVersionName(context);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The default display's metrics give the width and height in pixels.
            wm.getDefaultDisplay().getMetrics(metrics);
            String resolution = metrics.widthPixels + "x" + metrics.heightPixels;

            // For model M, API 30, a 1080x1920 screen and version name V, this gives "[iFinder /
            // Android :  / M / 30 / 1080x1920 / V]".
            StringBuffer infoSummary = new StringBuffer(
                    "[iFinder / Android :  / " + model + " / " + apiVer + " / " + resolution + " / " + version + "]");

            result = infoSummary.toString();

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }
}
