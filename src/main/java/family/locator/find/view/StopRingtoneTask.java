/*
 * Timer task scheduled by playRingtone that stops the activity's ringtone five seconds after
 * playback starts.
 */
package family.locator.find.view;

import java.util.TimerTask;

class StopRingtoneTask extends TimerTask {
    final LocationDetailActivity activity;

    StopRingtoneTask(LocationDetailActivity v) {
        activity = v;
    }

    @Override
    public void run() {
        activity.ringtone.stop();
    }
}
