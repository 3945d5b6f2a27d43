/*
 * Handles Firebase data pushes and turns them into an optional promotion window and a localized
 * status notification. onMessageReceived copies the data map into a PushData for
 * PushHelper.showPushWindow. If the data also carries a body, and DataManager reports base user
 * info, parseAndNotify reads the body's aps object. It picks a message by aps.if_type, and
 * showNotification posts it. Tapping that notification broadcasts the aps JSON to CommonReceiver.
 * The message's hashCode serves as both the PendingIntent request code and the notification id.
 */
package family.locator.find.common.firebase.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import family.locator.find.IFindApplication;
import family.locator.find.R;
import family.locator.find.SplashActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.util.InviteLinks;
import family.locator.find.util.NotificationWrapper;
import family.locator.find.util.PrefsHelper;
import family.locator.find.util.EventLogger;
import family.locator.find.broadcast.CommonReceiver;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.view.AlertMessageDialogActivity;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * An empty msg posts nothing, so every parseAndNotify branch that leaves its message as ""
     * ends here silently.
     */
    private void showNotification(String msg, JSONObject aps, int flag) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        NotificationWrapper wrapper = new NotificationWrapper(MyFirebaseMessagingService.this);
        NotificationManager manager = wrapper.getNotificationManager();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "fm");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder above names the "fm" channel, and on Android O and later a notification
            // on a channel that does not exist is not shown. The channel is therefore created
            // before notify is called.
            wrapper.createChannel("fm", "FM", NotificationManager.IMPORTANCE_HIGH);
        }

        final Intent intent = new Intent();
        intent.setClass(this, CommonReceiver.class);
        intent.setAction("family.locator.find.my.friends.ACTION.NOTIFICATION_PUSH");
        intent.putExtra("aps", aps.toString());
        // Using flag as the request code keeps one PendingIntent per message. FLAG_UPDATE_CURRENT
        // only replaces the aps extra when the same flag is reused.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, flag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentText(msg);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.mipmap.ic_notification_blue);
        builder.setContentIntent(pendingIntent);

        {
            builder.setAutoCancel(true);
        }
        Notification notification = builder.build();

        // Because flag is also the notification id, a later message with the same id replaces this
        // notification instead of adding a second one.
        manager.notify(flag, notification);
    }

    /**
     * msg must be a JSON object whose "aps" holds "alert" (with "loc-args") and "if_type". If any
     * of these is missing, a JSONException reaches the outer catch and nothing is shown.
     */
    private void parseAndNotify(String msg, int flag) {
        try {
            JSONObject body = new JSONObject(msg);
            JSONObject aps = body.getJSONObject("aps");

            JSONObject alert = aps.getJSONObject("alert");
            // loc-args holds the text of a JSON array, which is parsed again two lines below.
            String content = alert.getString("loc-args");
            String ifType = aps.getString("if_type");
            JSONArray arg = new JSONArray(content);
            String userName = "";
            String groupName = "";
            String battery = "";
            // Missing trailing arguments keep their "" defaults. For example, ["Ann","Home"] gives
            // battery "". If index 0 itself fails, all three stay empty.
            try {
                userName = arg.getString(0);
                groupName = arg.getString(1);
                battery = arg.getString(2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An if_type that matches no branch leaves this empty, so showNotification returns
            // without posting.
            String message = "";

            if (TextUtils.equals("in", ifType)) {
                message = getString(R.string.title_group_in_push_message, userName, groupName);
                EventLogger.logEvent(getApplicationContext(), "notify_arrive");
            } else if (TextUtils.equals("out", ifType)) {
                message = getString(R.string.title_group_out_push_message, userName, groupName);
                EventLogger.logEvent(getApplicationContext(), "notify_leave");
            } else if (TextUtils.equals("checkin", ifType)) {
                message = getString(R.string.title_group_check_in_push_message, userName, groupName);
            } else if (TextUtils.equals("quit_group", ifType)) {
                message = getString(R.string.title_group_remove_me_push_message, userName, groupName);
                EventLogger.logEvent(getApplicationContext(), "notify_delete_circle");
            } else if (TextUtils.equals("dl_member", ifType)) {
                message = getString(R.string.title_group_remove_user_push, userName, groupName, battery);
                EventLogger.logEvent(getApplicationContext(), "notify_delete_member");
            } else if (TextUtils.equals("joinin", ifType)) {
                // Only the join message swaps an empty user name for a default name.
                if (TextUtils.isEmpty(userName)) userName = getString(R.string.invite_user_default_name);
                message = getString(R.string.title_group_new_joined_notification, userName, groupName);
            } else if (TextUtils.equals("add_place", ifType)) {
                message = getString(R.string.title_place_added_push_message, userName, groupName);
                EventLogger.logEvent(getApplicationContext(), "notify_add_place");
            } else if (TextUtils.equals("low_battery", ifType)) {
                // the second argument carries the battery level, e.g. "15%"
                if (!TextUtils.isEmpty(groupName) && groupName.endsWith("%")) {
                    // For "15%" the length is 3, so substring(0, 2) gives "15". A lone "%" has
                    // length 1 and is kept unchanged.
                    groupName = groupName.substring(0, groupName.length() > 1 ? groupName.length() - 1 : groupName.length());
                }
                message = getString(R.string.title_device_battery_low_push, userName, groupName);
            } else if (TextUtils.equals("share_invite", ifType)) {
                // The link resolves asynchronously, so message stays "" and the call at the end of
                // this method posts nothing. The listener posts the notification later with the
                // captured aps and flag, and only if the link carries a non-empty invite_code.
                Task<PendingDynamicLinkData> task = FirebaseDynamicLinks.getInstance().getDynamicLink(Uri.parse(aps.getString("if_invite_url")));
                task.addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            Uri uri = pendingDynamicLinkData.getLink();
                            if (uri == null) return;
                            Map<String, String> map = InviteLinks.parseInviteLink(uri.toString());
                            String inviteCode = map.get("invite_code");
                            if (!TextUtils.isEmpty(inviteCode)) {
                                String msg = getString(R.string.share_invite_push_message, map.get("inviter_name"), map.get("group_name"));
                                showNotification(msg, aps, flag);
                            }
                        }

                    }
                });

            } else if (Arrays.asList(new String[]{"sos", "ring", "love"}).contains(ifType)) {
                // In the foreground no notification is posted, because message stays "". Instead
                // an activity opens directly, either the alert dialog or the splash screen when
                // DataManager has no base user info.
                boolean inApp = ((IFindApplication) IFindApplication.getInstance()).isInForeground();
                if (inApp) {
                    boolean isGroupShow = DataManager.getInstance(getApplicationContext()).hasUserBaseInfo();
                    if (isGroupShow) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The dialog receives the whole raw body string, not just aps.
                        intent.putExtra("extra_notification_info", msg);
                        intent.setClass(this, AlertMessageDialogActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    // In the background the sender's name and street come from JSON strings inside
                    // aps. A null bean yields "" for its field.
                    Gson gson = new Gson();
                    UserBean userBean = gson.fromJson(aps.getString("if_user_info"), UserBean.class);
                    LocationBean locationBean = gson.fromJson(aps.getString("if_user_location"), LocationBean.class);
                    String user = userBean == null ? "" : userBean.getUserName();
                    String street = locationBean == null ? "" : locationBean.getStreet();
                    switch (ifType) {
                        case "sos":
                            message = getString(R.string.sos_push_message, user, street);
                            break;
                        case "ring":
                            message = getString(R.string.ring_push_message, user);
                            break;
                        case "love":
                            message = getString(R.string.love_push_message, user, aps.getString("if_love_text"));
                            // Besides the notification, a "love" push stores 2 under
                            // pref_int_love_red_bubble.
                            PrefsHelper.putValue(getApplicationContext(), "pref_int_love_red_bubble", 2);
                            break;
                        default:
                            break;
                    }
                }
            }
            // This runs for every branch, including share_invite and the foreground sos/ring/love
            // cases, where it is a no-op because message is empty.
            showNotification(message, aps, flag);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FBMessagingService", "exception = " + e.toString());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d("FBMessagingService", "onDeletedMessages() ");
    }

    /**
     * Messages with an empty data map are only logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FBMessagingService", "onMessageReceived() remoteMessage = " + remoteMessage);
        if (remoteMessage.getData().size() > 0) {

            try {
                Map<String, String> data = remoteMessage.getData();

                Log.d("FBMessagingService", "data : " + data.toString());

                PushData pushData = new PushData();
                pushData.imageUrl = data.get(PushData.KEY_IMAGE_URL);
                pushData.title = data.get(PushData.KEY_TITLE);
                pushData.content = data.get(PushData.KEY_CONTENT);
                pushData.summary = data.get(PushData.KEY_SUMMARY);
                pushData.packageName = data.get(PushData.KEY_PACKAGE_NAME);
                pushData.versionCode = data.get(PushData.KEY_VERSION_CODE);
                pushData.versionName = data.get(PushData.KEY_VERSION_NAME);
                pushData.url = data.get(PushData.KEY_URL);

                // Both steps share one try block, so an exception from showPushWindow also skips
                // the body notification below.
                PushHelper.showPushWindow(this, pushData);

                String body = data.get(PushData.KEY_BODY);
                if (!TextUtils.isEmpty(body)) {
                    DataManager dataManager = DataManager.getInstance(getApplicationContext());
                    if (dataManager.hasUserBaseInfo()) {
                        // The RemoteMessage hashCode becomes the notification id and request code,
                        // which keeps separate messages from overwriting each other's
                        // notifications in practice.
                        parseAndNotify(body, remoteMessage.hashCode());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("FBMessagingService", "push data : " + e.toString());
            }
        }
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Log.d("FBMessagingService", "onMessageSent() " + s);
    }

    /**
     * The log shows the token read from FirebaseInstanceId, not the value s passed in.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("FBMessagingService", "Refreshed token: " + FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        Log.d("FBMessagingService", "onSendError() s = " + s);
    }
}
