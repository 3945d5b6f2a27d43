/*
 * Turns a notification-tap broadcast into an activity start, choosing the screen by the intent's
 * action; any other action is ignored.
 */
package family.locator.find.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import family.locator.find.MainActivity;
import family.locator.find.bluetooth.FindDevicesActivity;

/**
 * Handles taps on the app's notifications: a push notification opens MainActivity with the push's
 * if_type, a device found/lost reminder opens the device list.
 */
public class CommonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("family.locator.find.my.friends.ACTION.NOTIFICATION_PUSH".equals(intent.getAction())) {
            Intent main = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity. SINGLE_TOP lets
            // a MainActivity already on top take the intent instead of a second copy opening.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                // aps carries a JSON string. When it is not JSON or lacks if_type, the exception
                // is printed and MainActivity still opens, without the extra.
                main.putExtra("if_type", new JSONObject(intent.getStringExtra("aps")).getString("if_type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            context.startActivity(main);
        } else if ("family.locator.find.my.friends.ACTION.FIND_DEVICE".equals(intent.getAction())) {
            Intent devices = new Intent(context, FindDevicesActivity.class);
            // REORDER_TO_FRONT brings an open device list forward rather than creating another.
            devices.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(devices);
        }
    }
}
