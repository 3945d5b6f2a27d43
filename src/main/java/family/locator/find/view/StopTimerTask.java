/*
 * Stops the activity's ringtone when a java.util.Timer runs it, which happens on the Timer's
 * thread.
 */
package family.locator.find.view;

import java.util.TimerTask;

class StopTimerTask extends TimerTask {

    final LocationDetailActivity activity;

    StopTimerTask(LocationDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.ringtone.stop();
    }

}
