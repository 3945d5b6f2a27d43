/*
 * A ContextWrapper that looks up the NotificationManager once, caches it, and registers
 * notification channels through it.
 */
package family.locator.find.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationWrapper extends ContextWrapper {

    private NotificationManager notificationManager;

    public NotificationWrapper(Context base) {
        super(base);
        base.getApplicationContext();
    }

    /**
     * NotificationChannel exists only from API 26. The annotation silences lint but does not guard
     * the call, so callers must check Build.VERSION.SDK_INT first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        getNotificationManager().createNotificationChannel(channel);
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            // Looked up through the wrapped base context on first use.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}
