package family.locator.find.util;

import android.content.Context;

/**
 * The user's subscription flag. It is kept in the settings prefs under the key that
 * DataManager.isSubState reads, so both always give the same answer. Only the billing or server
 * answer sets it; nothing here turns it on.
 */
public class AppFlavorUtils {
    private static Boolean premiumUser;

    /**
     * Reads the stored flag again, so a change made while the cached value was held is picked up.
     */
    public static void init(Context context) {
        premiumUser = PrefsHelper.settingPrefs(context).getBoolean("pref_bool_user_sub_state", false);
    }

    /**
     * False until a subscription has been recorded.
     */
    public static boolean isPremiumUser(Context context) {
        if (premiumUser == null) {
            init(context);
        }
        return premiumUser;
    }

    public static void setSubscriptionState(Context context, boolean state) {
        premiumUser = state;
        PrefsHelper.settingPrefs(context).edit().putBoolean("pref_bool_user_sub_state", state).apply();
    }
}
