/*
 * Classifies the current connection as wifi, mobile or none, turns that into a short name and a
 * drawable, and answers whether any network is connected or the wifi radio is on. getNetworkName
 * is built on getNetworkType, and the names it returns are the strings getNetworkIcon accepts.
 */
package family.locator.find.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import family.locator.find.R;

public class NetworkUtils {

    public static int getNetworkType(Context context) {
        if (context == null) {
            return -1;
        }

        int ret = -1;

        //noinspection ConstantConditions
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo no = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wifi is checked first, so when both are connected the result is TYPE_WIFI. A result of
        // -1 means neither is connected or the context is null.
        if (ni != null && ni.isConnected()) {
            ret = ConnectivityManager.TYPE_WIFI;
        } else if (no != null && no.isConnected()) {
            ret = ConnectivityManager.TYPE_MOBILE;
        }

        return ret;
    }

    public static int getNetworkIcon(String networkName) {
        int iconResId = -1;
        // Empty input and the literal text "null" both return -1. So does any unknown name,
        // including "unavailable" from getNetworkName.
        if (TextUtils.isEmpty(networkName) || TextUtils.equals(networkName, "null")) {
            return iconResId;
        }

        if (TextUtils.equals(networkName, "wifi")) {
            iconResId = R.drawable.ic_learning_item_wifi;

        } else if (TextUtils.equals(networkName, "cellular")) {
            iconResId = R.drawable.ic_learning_item_data;
        }
        return iconResId;
    }

    public static String getNetworkName(Context context) {
        String networkName = "";

        int netType = getNetworkType(context);
        if (netType == ConnectivityManager.TYPE_WIFI) {
            networkName = "wifi";
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            networkName = "cellular";
        } else {
            // Also covers -1 from getNetworkType, so a null context gives "unavailable".
            networkName = "unavailable";
        }

        return networkName;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo[] networkInfos = manager.getAllNetworkInfo();
        if (networkInfos != null && networkInfos.length > 0) {
            for (int i = 0; i < networkInfos.length; i++) {
                // Any network of any type in the CONNECTED state counts; networks that are
                // connecting or suspended do not.
                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns {@code true} if wifi is enabled.
     */
    public static boolean isWifiEnabled(Context context) {
        if (context == null) {
            return false;
        }

        WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
        // Reports the wifi radio's on/off setting, not whether a wifi network is connected;
        // getNetworkType answers that.
        return wifiManager.isWifiEnabled();
    }

}
