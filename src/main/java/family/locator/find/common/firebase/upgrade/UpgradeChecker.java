/*
 * Decides whether a newer app build is advertised and shows an upgrade prompt, using remote JSON
 * config and values kept in the settings SharedPreferences. fetchUpgradeInfo parses the config
 * into a NewVersionInfo. checkAndMarkUpdate compares that version code with the installed one and
 * sets the "pref_is_show_update_dialog" flag, which showUpdateDialog reads and then clears.
 * recordVersionChange tracks installed version codes across launches so that hasVersionUpgraded
 * and isShowWhatsNew can detect a local upgrade. For a compulsory upgrade, either dialog button
 * posts an ExitAppEvent on the default EventBus.
 */
package family.locator.find.common.firebase.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import family.locator.find.R;
import family.locator.find.core.remote.config.AppHolder;
import family.locator.find.util.DialogHelper;
import family.locator.find.util.Logger;
import family.locator.find.util.PrefsHelper;
import family.locator.find.util.EventLogger;
import family.locator.find.event.ExitAppEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpgradeChecker {

    /**
     * Returns null when the config string is empty, or when any of the four keys is missing or has
     * the wrong type, because the JSONObject getters throw and the exception is swallowed. The
     * object is created only after all four reads succeed, so a partly filled result is never
     * returned.
     */
    public static NewVersionInfo fetchUpgradeInfo() {
        NewVersionInfo newVersionInfo = null;
        try {
            String json_app_upgrade_config = AppHolder.getInstance().getAppConfig().getString("json_app_upgrade_config");
            if (!TextUtils.isEmpty(json_app_upgrade_config)) {
                JSONObject jSONObject = new JSONObject(json_app_upgrade_config);
                int versionCode = jSONObject.getInt("int_versioncode");
                String versionName = jSONObject.getString("str_versionname");
                String whatsNew = jSONObject.getString("str_whatsnew");
                int compulsoryUpgrading = jSONObject.getInt("int_compulsory_upgrading");
                newVersionInfo = new NewVersionInfo();
                newVersionInfo.setVersionCode(versionCode);
                newVersionInfo.setVersionName(versionName);
                newVersionInfo.setWhatsNew(whatsNew);
                newVersionInfo.setCompulsoryUpgrading(compulsoryUpgrading);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newVersionInfo;
    }

    /**
     * Reads the version code that recordVersionChange saved as the one before the latest upgrade;
     * -1 means nothing has been recorded yet.
     */
    public static int getPrevVersionCode(Context context) {
        SharedPreferences sharedPref = PrefsHelper.settingPrefs(context);
        return sharedPref.getInt("VersionChecker_prev_version_code", -1);
    }

    /**
     * Returns -1 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("getVersionCode() exception : " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns null if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true whenever the remote version code is above the installed one, even when the
     * dialog flag is not set again. For an optional upgrade the flag is set once per newly
     * advertised version; for a compulsory one it is set on every call. Example: installed 10,
     * remote 12, stored 12 gives no new flag but still returns true; remote 13 sets the flag and
     * stores 13.
     */
    public static boolean checkAndMarkUpdate(Context context) {
        SharedPreferences sp = PrefsHelper.settingPrefs(context);
        boolean showUpdate = false;

        try {
            NewVersionInfo versionInfo = fetchUpgradeInfo();

            int currentVersionCode = getVersionCode(context);
            // Defaulting latest to current makes a missing config count as "no update". It also
            // keeps versionInfo non-null inside the branch below.
            int latestVersionCode = currentVersionCode;
            if (versionInfo != null) {
                latestVersionCode = versionInfo.getVersionCode();
            }

            if (latestVersionCode > currentVersionCode) {
                // When nothing is stored yet, the default is the installed code, so the first
                // advertised higher version always passes the next check.
                int prevVesionCode = sp.getInt("int_prev_app_version_code", currentVersionCode);
                if ((latestVersionCode > prevVesionCode) || versionInfo.isCompulsoryUpgrading()) {
                    SharedPreferences.Editor editor = sp.edit();
                    //弹出update
                    editor.putBoolean("pref_is_show_update_dialog", true);
                    editor.putInt("int_prev_app_version_code", latestVersionCode);
                    editor.apply();
                }
                showUpdate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showUpdate;
    }

    /**
     * Reads the flag that recordVersionChange sets when the installed version code changes between
     * launches; it is false until then.
     */
    public static boolean isShowWhatsNew(Context ctx) {
        SharedPreferences pref = PrefsHelper.settingPrefs(ctx);
        return pref.getBoolean("VersionChecker_show_whats_new", false);
    }

    /**
     * True when the installed code is above the code stored as the previous one. With nothing
     * recorded, the stored -1 makes this true for any installed code above -1.
     */
    public static boolean hasVersionUpgraded(Context context) {
        int prevVersionCode = getPrevVersionCode(context);
        int currentVersionCode = getVersionCode(context);
        return currentVersionCode > prevVersionCode;
    }

    /**
     * Shows the dialog only if the stored flag allows it and the remote config parses. The flag
     * defaults to true, so the dialog also shows when checkAndMarkUpdate has never run.
     */
    public static void showUpdateDialog(final Activity activity) {
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        final NewVersionInfo versionInfo = fetchUpgradeInfo();

        final SharedPreferences mPreferences = PrefsHelper.settingPrefs(context);
        if (!mPreferences.getBoolean("pref_is_show_update_dialog", true) || versionInfo == null) {
            return;
        }
        // 初始化Layout
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade, null);
        TextView version_code = layout.findViewById(R.id.version_code);
        TextView whats_new = layout.findViewById(R.id.whats_new);
        TextView update_later = layout.findViewById(R.id.update_later);
        TextView update_now = layout.findViewById(R.id.update_now);
        // The header uses the version name, not the version code.
        version_code.setText(context.getString(R.string.whats_new_version, versionInfo.getVersionName()));
        String whatsNew = "";
        // Release notes use ';' as a line separator, so each part goes on its own line; for
        // example "Fix A;Fix B" becomes "Fix A\nFix B\n".
        if (!TextUtils.isEmpty(versionInfo.getWhatsNew())) {
            String[] split = versionInfo.getWhatsNew().split(";");
            for (int i = 0; i < split.length; i++) {
                whatsNew += split[i] + "\n";
            }
        }
        whats_new.setText(whatsNew);
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, R.style.UpgradeDialogTheme);
        // 关联AlertDialog和自定义Layout
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.setContentView(layout);
        // Together with the key listener below, this keeps the dialog open until one of the two
        // buttons is tapped.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        update_later.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // For a compulsory upgrade, choosing later still ends the app through
                // ExitAppEvent.
                if (versionInfo.isCompulsoryUpgrading()) {
                    EventBus.getDefault().post(new ExitAppEvent());
                }
            }
        });
        update_now.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Opens the store page for this app's own package; for a compulsory upgrade it
                // also posts ExitAppEvent.
                DialogHelper.openMarket(context, context.getPackageName());
                if (versionInfo.isCompulsoryUpgrading()) {
                    EventBus.getDefault().post(new ExitAppEvent());
                }
            }
        });
        //监听Back
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first Back press (repeat count 0) so Back does not dismiss the
                // dialog; repeated key events return false.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Clears the flag so the dialog is not shown again until checkAndMarkUpdate sets it for a
        // newer advertised version.
        mPreferences.edit().putBoolean("pref_is_show_update_dialog", false).apply();
        dialog.show();
    }

    /**
     * On the first recorded launch (no stored current code), saves the installed code as current,
     * first-install and previous, and logs "app_launcher_first". When the installed code differs
     * from the stored one, the old code becomes the previous one and the what's-new and
     * update-summary flags are set. Example: stored 10, installed 11 gives previous 10, current
     * 11, and hasVersionUpgraded returns true.
     */
    public static void recordVersionChange(Context context) {
        SharedPreferences sp = PrefsHelper.settingPrefs(context);
        int currentVesionCode = getVersionCode(context);
        int lastVersionCode = sp.getInt("VersionChecker_current_version_code", -1);
        if (lastVersionCode == -1) {
            sp.edit().putInt("VersionChecker_current_version_code", currentVesionCode).apply();
            sp.edit().putInt("VersionChecker_first_install_version_code", currentVesionCode).apply();
            sp.edit().putInt("VersionChecker_prev_version_code", currentVesionCode).apply();
            EventLogger.logEvent(context, "app_launcher_first");
        } else if (currentVesionCode != lastVersionCode) {//升级的情况
            sp.edit().putInt("VersionChecker_prev_version_code", lastVersionCode).apply();
            sp.edit().putInt("VersionChecker_current_version_code", currentVesionCode).apply();
            sp.edit().putBoolean("VersionChecker_show_whats_new", true).apply();
            sp.edit().putBoolean("pref_show_update_summary", true).apply();
        }
    }
}
