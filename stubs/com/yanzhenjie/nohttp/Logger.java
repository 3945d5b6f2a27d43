/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.Logger: NoHttp 1.1.x is not served by any registry
 * reachable here. Holds the debug switch and log tag that the request queue logs with.
 */
package com.yanzhenjie.nohttp;

import android.util.Log;

public class Logger {

    private static boolean debug;
    private static String tag = "NoHttp";

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    public static void d(String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }
}
