/*
 * Static logging switch over android.util.Log; setDebug turns debug and error output on or off
 * together.
 */
package family.locator.find.util;

import android.util.Log;

public class Logger{
    public static int logLevel;
    /**
     * Evaluated at class load while logLevel is still 0, so both flags start false until
     * setDebug(true) sets level 5 and enables them.
     */
    public static boolean debugEnabled = logLevel > 3;
    public static boolean errorEnabled = logLevel > 0;

    public static void setDebug(boolean debugEnabled){
        logLevel = debugEnabled ? 5 : 0;
        Logger.debugEnabled = logLevel > 3;
        Logger.errorEnabled = logLevel > 0;
    }

    public static void logDebug(String msg){
        if (debugEnabled){
            // A null message is logged as an empty string, here and in the other three methods.
            msg = msg==null ? "" : msg;
            Log.d("iFind_app", msg);
        }
    }

    public static void logDebugTag(String tag, String msg){
        if (debugEnabled){
            msg = msg==null ? "" : msg;
            Log.d(tag, msg);
        }
    }

    public static void logError(String msg){
        if (errorEnabled){
            msg = msg==null ? "" : msg;
            Log.e("iFind_app", msg);
        }
    }

    public static void logErrorTag(String tag, String msg){
        if (errorEnabled){
            msg = msg==null ? "" : msg;
            Log.e(tag, msg);
        }
    }
}
