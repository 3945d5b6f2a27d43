/*
 * Schedules PermanentJobService on API level 21 and later; on older versions the call does
 * nothing.
 */
package family.locator.find.util;

import android.content.Context;
import android.os.Build;

import family.locator.find.service.PermanentJobService;

public class PermanentJobHelper {

    public static void startPermanentJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PermanentJobService.scheduleJob(context);
        }
    }
}
