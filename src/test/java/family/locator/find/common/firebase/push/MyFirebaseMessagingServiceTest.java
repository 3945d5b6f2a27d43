/*
 * Feeds data messages to MyFirebaseMessagingService and checks what the app does with each. The
 * result is a notification carrying the push's text, the alert screen when an app screen is up, or
 * the update window for an update push. Circle pushes arrive as one body entry whose JSON nests
 * aps, its if_type, and an alert whose loc-args field is a JSON array encoded again as a string.
 * push() builds that shape and receive() hands it to a fresh service, then idles the looper. The
 * first test instead takes the body from a push the test server sent, so the server's format and
 * the client's parsing are checked together.
 */
package family.locator.find.common.firebase.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.util.PrefsHelper;
import family.locator.find.view.AlertMessageDialogActivity;

/** FCM data messages become notifications (tapped: CommonReceiver) or the update window. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    private ActivityController<MainActivity> main;

    @After
    public void stop() {
        if (main != null) {
            main.destroy();
        }
    }

    private void receive(Map<String, String> data) {
        // A new service is made for each message and given the message directly, skipping the
        // intent route the first test uses.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        // Idles the main looper, so notifications and started activities exist before the asserts
        // read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data key "body" as the server sends it: aps with the loc-args array as a string. */
    private static Map<String, String> push(String type, JsonObject aps, String... args) {
        JsonArray locArgs = new JsonArray();
        for (String arg : args) {
            locArgs.add(arg);
        }
        JsonObject alert = new JsonObject();
        // loc-args is stored as the array's string form, not as a JSON array.
        alert.addProperty("loc-args", locArgs.toString());
        aps.add("alert", alert);
        // if_type sits on aps next to alert and selects the kind of push.
        aps.addProperty("if_type", type);
        JsonObject body = new JsonObject();
        body.add("aps", aps);
        Map<String, String> data = new HashMap<>();
        // Serialized once more, so the whole body travels as one string value.
        data.put("body", body.toString());
        return data;
    }

    private String notificationText() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Returns null when nothing is posted, so callers can assert that no notification came;
        // otherwise it returns the first notification's text.
        return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aPlaceAddedInTheCircleIsNotifiedAndItsTapOpensPlaces() throws Exception {
        TestBackend.signIn("bob", "Bob");
        TestBackend.signInApp(app, "ann", "Ann");
        // ann's circle Family gains bob as a member, so the place bob adds is pushed to ann.
        String gid = TestBackend.createCircle("ann", "Family");
        TestBackend.joinCircle("ann", gid, "bob");
        TestBackend.addPlace("bob", gid, "School", 40.0, -73.0);
        List<JsonObject> pushes = server.pushesTo("ann");
        // The body of the last push to ann goes in as an extra of a MESSAGING_EVENT intent.
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("body", pushes.get(pushes.size() - 1).get("body").getAsString());
        // startCommand delivers the intent through the service's onStartCommand rather than
        // through onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class, fcm).create().startCommand(0, 1);

        Calls.waitFor(() -> notificationText() != null);
        // The expected text uses the member and the circle name, Bob and Family.
        assertEquals(app.getString(R.string.title_place_added_push_message, "Bob", "Family"), notificationText());
        // Sending the content intent does what a tap on the notification does.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        // MainActivity is built from the started intent, and that intent must select tab position
        // 2.
        assertEquals(2, ((TabLayout) main.get().findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    /** Each kind of circle push has its text; an unknown kind, or a signed-out device, posts none. */
    @Test
    public void eachKindOfPushPostsItsText() {
        TestBackend.signInApp(app, "ann", "Ann");
        JsonObject invite = new JsonObject();
        invite.addProperty("if_invite_url", "https://app.example/index?invite_code=AB12CD&invite_group_name=Family&inviter_name=Bob");
        JsonObject alert = new JsonObject();
        alert.addProperty("if_user_info", "{\"uid\":\"bob\",\"username\":\"Bob\"}");
        alert.addProperty("if_user_location", "{\"latitude\":40.78,\"longitude\":-73.96,\"street\":\"5th Avenue\"}");
        alert.addProperty("if_love_text", "Miss you");
        // Each case pairs a payload with its expected text. sos, ring and love take a deep copy of
        // alert, because push() adds alert and if_type to the object it is given. All cases are
        // built before the loop runs, so a shared object would end up with the last type, love,
        // for all three.
        Object[][] cases = {
                {push("in", new JsonObject(), "Bob", "School"), app.getString(R.string.title_group_in_push_message, "Bob", "School")},
                {push("out", new JsonObject(), "Bob", "School"), app.getString(R.string.title_group_out_push_message, "Bob", "School")},
                {push("checkin", new JsonObject(), "Bob", "Family"), app.getString(R.string.title_group_check_in_push_message, "Bob", "Family")},
                {push("quit_group", new JsonObject(), "Bob", "Family"), "Bob left Family"},
                {push("dl_member", new JsonObject(), "Bob", "Family", "Cat"), "Bob removed Cat from Family"},
                {push("joinin", new JsonObject(), "", "Family"), app.getString(R.string.title_group_new_joined_notification, app.getString(R.string.invite_user_default_name), "Family")},
                {push("add_place", new JsonObject(), "Bob", "School"), app.getString(R.string.title_place_added_push_message, "Bob", "School")},
                {push("low_battery", new JsonObject(), "Bob", "15%"), app.getString(R.string.title_device_battery_low_push, "Bob", "15")},
                {push("share_invite", invite, "Bob", "Family"), app.getString(R.string.share_invite_push_message, "Bob", "Family")},
                {push("sos", alert.deepCopy(), "Bob", "Family"), app.getString(R.string.sos_push_message, "Bob", "5th Avenue")},
                {push("ring", alert.deepCopy(), "Bob", "Family"), app.getString(R.string.ring_push_message, "Bob")},
                {push("love", alert.deepCopy(), "Bob", "Family"), app.getString(R.string.love_push_message, "Bob", "Miss you")},
        };
        // In the cases, joinin with an empty name expects the default invite user name,
        // low_battery sent with 15% expects 15 in the string, and sos takes the street from
        // if_user_location.
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Map<String, String> data = (Map<String, String>) c[0];
            // Cleared before each case, so notificationText reads this case's notification and not
            // an earlier one.
            notifications.cancelAll();
            receive(data);
            // The body is the failure message, so a failing case names its payload.
            assertEquals(data.get("body"), c[1], notificationText());
        }
        // The loop's pushes leave the love bubble counter at 2.
        assertEquals(2, PrefsHelper.getValue(app, "pref_int_love_red_bubble", 0));
        notifications.cancelAll();
        // The unknown type must post nothing; the final assert covers it as well, since no cancel
        // comes between.
        receive(push("unknown", new JsonObject(), "Bob", "Family"));
        // Clearing user data signs the device out, after which even a known type posts nothing.
        DataManager.getInstance(app).clearUserData();
        receive(push("in", new JsonObject(), "Bob", "School"));
        assertNull(notificationText());
    }

    /** While the app is on screen an SOS opens the alert screen instead of a notification. */
    @Test
    public void anAlertInTheForegroundOpensTheAlertScreen() {
        TestBackend.signInApp(app, "ann", "Ann");
        // Building PushWindowActivity puts an app screen on display for the push to find.
        Robolectric.buildActivity(PushWindowActivity.class).setup();
        JsonObject alert = new JsonObject();
        alert.addProperty("if_user_info", "{\"uid\":\"bob\",\"username\":\"Bob\"}");
        Map<String, String> data = push("sos", alert, "Bob", "Family");
        receive(data);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertMessageDialogActivity.class.getName(), opened.getComponent().getClassName());
        // The alert screen receives the raw body string unchanged.
        assertEquals(data.get("body"), opened.getStringExtra("extra_notification_info"));
        assertNull(notificationText());
    }

    /**
     * An update push opens the update window when the pushed version is newer, or the promoted
     * app is not installed; its button opens the url.
     */
    @Test
    public void anUpdatePushOpensTheUpdateWindow() {
        // An update push uses PushData's keys at the top level rather than a body entry.
        Map<String, String> data = new HashMap<>();
        data.put(PushData.KEY_PACKAGE_NAME, "family.locator.find.my.friends");
        data.put(PushData.KEY_URL, "https://play.example/store/apps/details?id=family.locator.find.my.friends");
        data.put(PushData.KEY_VERSION_CODE, "120");
        data.put(PushData.KEY_VERSION_NAME, "1.2.0");
        data.put(PushData.KEY_TITLE, "New version");
        // The items separated by semicolons become separate lines of the message.
        data.put(PushData.KEY_CONTENT, "Faster map;Fewer bugs");
        receive(data);

        Intent opened = shadowOf(app).getNextStartedActivity();
        // The window is built from the intent the service started.
        PushWindowActivity window = Robolectric.buildActivity(PushWindowActivity.class, opened).setup().get();
        assertEquals("New version", ((TextView) window.findViewById(R.id.push_title)).getText().toString());
        assertEquals("Faster map\nFewer bugs", ((TextView) window.findViewById(R.id.push_message)).getText().toString());
        window.findViewById(R.id.button_push_action).performClick();
        // The action button opens the pushed url as the started intent's data.
        assertEquals(data.get(PushData.KEY_URL), shadowOf(window).getNextStartedActivity().getDataString());

        data.put(PushData.KEY_VERSION_CODE, "1"); // this app's installed version: not newer
        receive(data);
        // The version is not newer, so this time nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
