/*
 * Names each SharedPreferences file the app uses and wraps reads, writes, removals and clears on
 * them. Besides the default preferences there are private files for group users, location history,
 * permissions, received love, settings, user info and one deep link. String getters default to ""
 * and the permission getter defaults to false. Writes use apply(), so each change is visible in
 * memory at once while the disk write happens in the background.
 */
package family.locator.find.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    public static String getGroupUserInfo(Context context, String key) {
        // Returns "" both for a missing key and for a stored empty string.
        return groupUsersPrefs(context).getString(key, "");
    }

    public static SharedPreferences groupUsersPrefs(Context context) {
        return context.getSharedPreferences("ifind_group_users_info", Context.MODE_PRIVATE);
    }

    public static String getLocationHistoryString(Context context, String key) {
        return PrefsHelper.locationHistoryPrefs(context).getString(key, "");
    }

    public static void clearDefault(Context context) {
        // Wipes every key in the default preferences, including all values written by putValue.
        defaultPrefs(context).edit().clear().apply();
    }

    public static void clearGroupUsers(Context context) {
        groupUsersPrefs(context).edit().clear().apply();
    }

    public static void clearLocationHistory(Context context) {
        locationHistoryPrefs(context).edit().clear().apply();
    }

    public static void clearPermission(Context context) {
        permissionPrefs(context).edit().clear().apply();
    }

    public static void clearSettings(Context context) {
        settingPrefs(context).edit().clear().apply();
    }

    public static void clearUserInfo(Context context) {
        userInfoPrefs(context).edit().clear().apply();
    }

    /**
     * The runtime type of the default picks the typed getter, and the default is returned when the
     * key is missing. A null default, or an unsupported type such as Double, returns null without
     * reading anything. If the stored value has a different type, the typed getter throws
     * ClassCastException. For example, putValue stores a Double as a String, so reading that key
     * with a Float default throws.
     */
    public static Object getValue(Context context, String key, Object obj) {
        SharedPreferences sp = defaultPrefs(context);
        if (obj instanceof String) {
            return sp.getString(key, (String) obj);
        } else if (obj instanceof Integer) {
            return sp.getInt(key, ((Integer) obj).intValue());
        } else if (obj instanceof Boolean) {
            return sp.getBoolean(key, ((Boolean) obj).booleanValue());
        } else if (obj instanceof Float) {
            return sp.getFloat(key, ((Float) obj).floatValue());
        } else if (obj instanceof Long) {
            return sp.getLong(key, ((Long) obj).longValue());
        }
        return null;
    }

    private static SharedPreferences deepLinkPrefs(Context context) {
        return context.getSharedPreferences("ifind_deep_link", Context.MODE_PRIVATE);
    }

    public static String popDeepLink(Context context) {
        SharedPreferences prefs = deepLinkPrefs(context);
        // Reads and then removes the link, so each saved link is returned once; later calls get
        // null until saveDeepLink runs again.
        String result = prefs.getString("pref_string_deep_link", null);
        SharedPreferences.Editor editor = prefs.edit();
        // Because apply() updates memory immediately, a second pop right afterwards sees null even
        // before the disk write finishes.
        editor.remove("pref_string_deep_link");
        editor.apply();
        return result;
    }

    public static SharedPreferences defaultPrefs(Context context) {
        // The package's default preferences file, shared by getValue, putValue, removeDefaultValue
        // and clearDefault.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences locationHistoryPrefs(Context context) {
        return context.getSharedPreferences("ifind_location_history_info", Context.MODE_PRIVATE);
    }

    /**
     * Keys that were never saved read as not granted.
     */
    public static boolean getPermissionFlag(Context context, String key) {
        return permissionPrefs(context).getBoolean(key, false);
    }

    public static SharedPreferences permissionPrefs(Context context) {
        return context.getSharedPreferences("ifind_permission", Context.MODE_PRIVATE);
    }

    public static String getReceivedLoveString(Context context, String key) {
        return PrefsHelper.receivedLovePrefs(context).getString(key, "");
    }

    public static SharedPreferences receivedLovePrefs(Context context) {
        return context.getSharedPreferences("ifind_received_love_info", Context.MODE_PRIVATE);
    }

    public static SharedPreferences settingPrefs(Context context) {
        // Settings live in their own file under this fixed name; clearSettings wipes it.
        return context.getSharedPreferences("7Life_setting", Context.MODE_PRIVATE);
    }

    public static String getUserInfoString(Context context, String key) {
        return PrefsHelper.userInfoPrefs(context).getString(key, "");
    }

    public static SharedPreferences userInfoPrefs(Context context) {
        return context.getSharedPreferences("ifind_user_info", Context.MODE_PRIVATE);
    }

    public static void putValue(Context context, String key, Object obj) {
        SharedPreferences.Editor editor = defaultPrefs(context).edit();
        // The boxed types listed here keep their type. Any other non-null object is stored as its
        // toString() text, and null writes nothing, though apply() still runs.
        if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            editor.putFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long) obj);
        } else if (obj != null) {
            editor.putString(key, obj.toString());
        }
        editor.apply();
    }

    public static void removeDefaultValue(Context context, String key) {
        // Removing a key that isn't present changes nothing.
        defaultPrefs(context).edit().remove(key).apply();
    }

    public static void removeGroupUser(Context context, String key) {
        groupUsersPrefs(context).edit().remove(key).apply();
    }

    public static void removeLocationHistory(Context context, String key) {
        locationHistoryPrefs(context).edit().remove(key).apply();
    }

    public static void removeReceivedLove(Context context, String key) {
        receivedLovePrefs(context).edit().remove(key).apply();
    }

    public static void removeUserInfo(Context context, String key) {
        userInfoPrefs(context).edit().remove(key).apply();
    }

    /**
     * Replaces any existing value under the key; a null value removes the key, as
     * SharedPreferences.Editor.putString specifies.
     */
    public static void saveGroupUser(Context context, String key, String value) {
        SharedPreferences.Editor editor = groupUsersPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveLocationHistory(Context context, String key, String value) {
        SharedPreferences.Editor editor = locationHistoryPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stores the flag that getPermissionFlag reads back.
     */
    public static void savePermission(Context context, String key, boolean isGranted) {
        SharedPreferences.Editor editor = permissionPrefs(context).edit();
        editor.putBoolean(key, isGranted);
        editor.apply();
    }

    public static void saveReceivedLove(Context context, String key, String value) {
        SharedPreferences.Editor editor = receivedLovePrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveUserInfo(Context context, String key, String value) {
        SharedPreferences.Editor editor = userInfoPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveDeepLink(Context context, String value) {
        SharedPreferences.Editor editor = deepLinkPrefs(context).edit();
        // Overwrites any link saved earlier, so only the latest one is kept until popDeepLink.
        editor.putString("pref_string_deep_link", value);
        editor.apply();
    }

}
