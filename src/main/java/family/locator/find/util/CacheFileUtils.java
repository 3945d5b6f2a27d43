package family.locator.find.util;

import android.content.Context;

import java.io.File;

public class CacheFileUtils {

    /**
     * A new file path in the app's cache dir on each call.
     */
    public static String createTempImagePath(Context context) {
        return new File(context.getCacheDir(), "img_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }
}
