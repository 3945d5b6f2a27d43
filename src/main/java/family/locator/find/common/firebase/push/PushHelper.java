/*
 * Decides whether a pushed PushData should open PushWindowActivity, using PackageManager to look
 * up installed packages and their version codes. For this app's own package, the window opens only
 * when the pushed version code is newer than the installed one. For any other package, it opens
 * only when that package is not installed.
 */
package family.locator.find.common.firebase.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

public class PushHelper {

    /**
     * 获取指定app的versioncode，获取失败时返回0
     */
    public static int getAppVersionCode(Context context, String packageName) {
        if (packageName == null) {
            return 0;
        }
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 1);
            versionCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * 判断该包是否存在
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        String pkgName = null;
        try {
            // Any lookup failure leaves pkgName null, so the method returns false instead of
            // throwing.
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            pkgName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return !TextUtils.isEmpty(pkgName);
    }



    public static void showPushWindow(Context context, PushData pushData) {
        if (null == pushData) {
            return;
        }

        // Without a package name or a URL there is nothing to promote or open.
        if (TextUtils.isEmpty(pushData.packageName) || TextUtils.isEmpty(pushData.url)) {
            return;
        }

        if (TextUtils.isEmpty(pushData.versionCode) || pushData.versionCode == "") {
            pushData.versionCode = "0";
        }

        // 如果为我的朋友们的更新，清次渠道要单独处理
        if (TextUtils.equals("family.locator.find.my.friends", pushData.packageName)) {
            int versionCode = PushHelper.getAppVersionCode(context, pushData.packageName);
            // A non-numeric versionCode throws NumberFormatException to the caller. For example,
            // pushed "120" against installed 118 opens the window, while "118" returns early. If
            // this app's package is not found, the installed code is 0.
            int updateVersionCode = Integer.parseInt(pushData.versionCode);
            if (updateVersionCode <= versionCode) {
                return;
            } else {
                Intent intent = new Intent();
                intent.setClass(context, PushWindowActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(PushData.EXTRA_PUSH_DATA, pushData);
                context.startActivity(intent);
                return;
            }
        }

        // Other packages are promoted only when they are absent from the device.
        if (isPackageInstalled(context, pushData.packageName)) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, PushWindowActivity.class);
        intent.putExtra(PushData.EXTRA_PUSH_DATA, pushData);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
