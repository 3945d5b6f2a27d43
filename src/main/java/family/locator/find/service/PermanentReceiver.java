/*
 * Passes every broadcast this receiver gets to PermanentJobHelper.startPermanentJob, without
 * reading the intent's action or extras.
 */
package family.locator.find.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import family.locator.find.util.PermanentJobHelper;

public class PermanentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PermanentJobHelper.startPermanentJob(context);
    }
}
