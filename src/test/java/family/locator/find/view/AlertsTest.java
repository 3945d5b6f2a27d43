/*
 * Drives the alert screens on one device against the local backend: SOS, love, remote ring,
 * received loves and the incoming-ring popup. Each send is judged by the pushes the server
 * recorded for the other members. circle and showCircle build the state the screens expect:
 * backend accounts, a circle joined by code, and DataManager's current circle. The main looper is
 * paused, so the helpers either poll with until, which idles 20 ms per check, or advance time with
 * runFor. lastPush, sender and pushes read the recorded pushes back.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.common.firebase.push.MyFirebaseMessagingService;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.GetCircleMembersRequest;
import family.locator.find.net.GetCircleMembersResponse;
import family.locator.find.net.SendLoveRequest;
import family.locator.find.net.SendLoveResponse;
import family.locator.find.net.SendRingRequest;
import family.locator.find.net.SendRingResponse;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.util.shake.ShakeDetector;

import com.google.firebase.messaging.RemoteMessage;

/** Alerts between the members of a circle, against the backend's local replacement. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Gson gson = new Gson();
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    /**
     * Set by circle or by a test, then read by showCircle, sendLove and the ring request.
     */
    private String gid;

    /**
     * The first member makes a circle, the others join it with its code; the member on this device
     * is signed in as SignInActivity leaves it, with the circle current as the map leaves it.
     */
    private void circle(String onDevice, String... uids) {
        // Members other than the device user get only backend accounts; the device user is signed
        // into the app instead.
        for (String uid : uids) {
            if (!uid.equals(onDevice)) {
                TestBackend.signIn(uid, name(uid));
            }
        }
        TestBackend.signInApp(app, onDevice, name(onDevice));
        // The first uid creates the circle, and each later uid joins it through
        // TestBackend.joinCircle.
        gid = TestBackend.createCircle(uids[0], "Family");
        for (int i = 1; i < uids.length; i++) {
            TestBackend.joinCircle(uids[0], gid, uids[i]);
        }
        showCircle(onDevice);
    }

    private void showCircle(String onDevice) {
        GetCircleMembersResponse members = new GetCircleMembersResponse();
        Calls memberCalls = new Calls();
        members.setListener(memberCalls);
        new GetCircleMembersRequest.Builder().setUid(onDevice).setGid(gid).build().execute(1, members);
        until(() -> memberCalls.message != null);
        // Fetches the members as the device user and stores them as DataManager's current circle,
        // which the send screens read.
        DataManager.getInstance(app).setCurGroupDetails(gson.fromJson(memberCalls.message, GroupDetailsBean.class).getData());
    }

    private static String name(String uid) {
        // Capitalises only the first letter, so ann becomes Ann, the name the sender checks
        // expect.
        return Character.toUpperCase(uid.charAt(0)) + uid.substring(1);
    }

    /** The `aps` of the last push the server sent to uid, as MyFirebaseMessagingService reads it. */
    private JsonObject lastPush(String uid) {
        List<JsonObject> pushes = server.pushesTo(uid);
        // Each push body is itself a JSON string, so it is parsed again before aps is taken from
        // it.
        return JsonParser.parseString(pushes.get(pushes.size() - 1).get("body").getAsString()).getAsJsonObject().getAsJsonObject("aps");
    }

    private static String sender(JsonObject aps) {
        // loc-args is a string holding a JSON array; its first element is the sender's name.
        return JsonParser.parseString(aps.getAsJsonObject("alert").get("loc-args").getAsString()).getAsJsonArray().get(0).getAsString();
    }

    /** Pushes of one type the server sent to uid. */
    private int pushes(String uid, String type) {
        int count = 0;
        for (JsonObject push : server.pushesTo(uid)) {
            // Matches the type as a substring of the raw body, so it finds only "if_type":"type"
            // written with no spaces; each matching push counts once.
            count += push.get("body").getAsString().contains("\"if_type\":\"" + type + "\"") ? 1 : 0;
        }
        return count;
    }

    /** Waits as Calls.waitFor does, letting frames pass meanwhile (a pending layout holds back the main thread's messages). */
    private static void until(BooleanSupplier condition) {
        // The 20 ms idle on every check lets work that the screens post to the main thread run
        // while the wait goes on.
        Calls.waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static void runFor(long seconds) {
        // Ten 100 ms idles per second, so runFor(6) advances the main looper by 6 s in 60 steps.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void sosIsSentToTheOtherMembersWhenTheCountdownEnds() {
        circle("ann", "ann", "bob");
        SendEmergencyAlarmActivity activity = Robolectric.buildActivity(SendEmergencyAlarmActivity.class).setup().get();
        // Six seconds of looper time let the countdown run out.
        runFor(6);

        // The push and the finish both happen asynchronously, so both are polled.
        until(() -> pushes("bob", "sos") == 1);
        assertEquals("Ann", sender(lastPush("bob")));
        until(activity::isFinishing);
        assertEquals(app.getString(R.string.send_emergency_text_on_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sosCancelledBeforeTheCountdownEndsSendsNothing() {
        circle("ann", "ann", "bob");
        SendEmergencyAlarmActivity activity = Robolectric.buildActivity(SendEmergencyAlarmActivity.class).setup().get();
        runFor(2);
        // Tapping the send action during the countdown cancels it, as the toast below confirms.
        activity.findViewById(R.id.send_action).performClick();
        // Six more seconds show that the cancelled countdown sends nothing later.
        runFor(6);

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pushes("bob", "sos"));
    }

    @Test
    public void aShakeSendsTheSosAtOnceAndOnlyOnce() throws Exception {
        // The detector is a process-wide singleton that would keep an earlier test's Application.
        Field detector = ShakeDetector.class.getDeclaredField("instance");
        detector.setAccessible(true);
        detector.set(null, null);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer with the shadow sensor manager so the detector has a sensor
        // to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        circle("ann", "ann", "bob");
        Robolectric.buildActivity(SendEmergencyAlarmActivity.class).setup();
        // The first frame: the countdown starts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Three readings swing between +40 and -40 on x, with gravity on z, and are spaced 100 ms
        // apart in real time.
        for (int shake = 0; shake < 3; shake++) {
            Thread.sleep(100);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{shake % 2 == 0 ? 40 : -40, 0, 9.8f}).build());
        }

        // The clock stands still meanwhile, so the countdown can't have sent it.
        Calls.waitFor(() -> pushes("bob", "sos") == 1);
        assertEquals(1, pushes("bob", "sos"));
        // Six more seconds let the countdown end; a count still at 1 means no second SOS followed
        // the shake.
        runFor(6);
        assertEquals(1, pushes("bob", "sos"));
    }

    @Test
    public void sosWithoutSomeoneToAlertOnlyExplains() {
        TestBackend.signInApp(app, "ann", "Ann");
        gid = TestBackend.createCircle("ann", "Family");
        // The circle exists only on the backend and none is stored as current, so the screen
        // offers to create a circle.
        SendEmergencyAlarmActivity alone = Robolectric.buildActivity(SendEmergencyAlarmActivity.class).setup().get();
        alone.findViewById(R.id.send_action).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnCreateCircle).isShown());

        // Now the current circle holds only ann, so a circle exists but there is no one else to
        // alert.
        showCircle("ann");
        SendEmergencyAlarmActivity noMembers = Robolectric.buildActivity(SendEmergencyAlarmActivity.class).setup().get();
        noMembers.findViewById(R.id.send_action).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSubtitle)).getText().toString()
                .contains(app.getString(R.string.tv_warn_send_sos)));
    }


    /**
     * Opens the member picker, unticks the member at position (by touch, or with Enter on the box),
     * confirms and taps send.
     */
    private static void sendToAllBut(android.app.Activity activity, int position, boolean byKeyboard) {
        activity.findViewById(R.id.select_members).performClick();
        until(() -> activity.findViewById(R.id.member_list) != null);
        RecyclerView list = activity.findViewById(R.id.member_list);
        // Measuring and laying out the list binds its rows; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        CheckBox box = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox);
        if (byKeyboard) {
            // Key down, then key up, with Enter, the way a keyboard toggles the box.
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            // Marking the box pressed before the click mimics a touch.
            box.setPressed(true);
            box.performClick();
        }
        activity.findViewById(R.id.confirm).performClick();
        activity.findViewById(R.id.send).performClick();
    }

    /** A member unticked with the keyboard (Enter on the box) is left out too. */
    @Test
    public void loveGoesToTheMembersLeftTickedByKeyboard() {
        circle("ann", "ann", "bob", "cy");
        // Position 0 is unticked by keyboard; bob must get no love while cy gets one.
        sendToAllBut(Robolectric.buildActivity(SendLoveActivity.class).setup().get(), 0, true);

        until(() -> pushes("cy", "love") == 1);
        assertEquals(0, pushes("bob", "love"));
    }

    @Test
    public void remoteRingGoesToTheSelectedMembersOnly() {
        circle("ann", "ann", "bob", "cy");
        SendRemoteRingActivity activity = Robolectric.buildActivity(SendRemoteRingActivity.class).setup().get();
        // Unticking position 1 leaves cy out, so only bob gets the ring.
        sendToAllBut(activity, 1, false);

        until(() -> pushes("bob", "ring") == 1);
        assertEquals("Ann", sender(lastPush("bob")));
        assertEquals(0, pushes("cy", "ring"));
        // The last-send label moves off its none text once the ring has been sent.
        until(() -> !((TextView) activity.findViewById(R.id.last_send_time)).getText().toString()
                .equals(app.getString(R.string.tv_last_ring_send_none)));
    }

    @Test
    public void noMemberSelectedSendsNothing() {
        circle("ann", "ann", "bob");
        SendRemoteRingActivity activity = Robolectric.buildActivity(SendRemoteRingActivity.class).setup().get();
        // Bob is the only other member, so unticking position 0 leaves nobody selected.
        sendToAllBut(activity, 0, false);

        assertEquals(app.getString(R.string.tv_warn_no_member_remote_ring), ShadowToast.getTextOfLatestToast());
        // A second of looper time gives any stray send the chance to reach the server before the
        // count is checked.
        runFor(1);
        assertEquals(0, pushes("bob", "ring"));
    }

    @Test
    public void loveCarriesTheRoundedLevelAndTheText() {
        circle("ann", "ann", "bob");
        SendLoveActivity activity = Robolectric.buildActivity(SendLoveActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(73);
        ((EditText) activity.findViewById(R.id.input)).setText("Miss you");
        activity.findViewById(R.id.send).performClick();

        // Progress 73 shows as level 80, and the push below carries the same 80.
        assertEquals("80", ((TextView) activity.findViewById(R.id.love_level)).getText().toString());
        until(() -> pushes("bob", "love") == 1);
        JsonObject aps = lastPush("bob");
        assertEquals("Ann", sender(aps));
        assertEquals(80, aps.get("if_love_level").getAsInt());
        assertEquals("Miss you", aps.get("if_love_text").getAsString());
        until(() -> app.getString(R.string.send_emergency_text_on_succeed).equals(ShadowToast.getTextOfLatestToast()));
    }


    private void sendLove(String from, String to, String text) {
        SendLoveResponse response = new SendLoveResponse();
        Calls calls = new Calls();
        response.setListener(calls);
        // Sent straight to the backend at level 50; receivers is a JSON array string holding one
        // uid.
        new SendLoveRequest.Builder().setUid(from).setGid(gid).setLoveLevel(50).setLoveText(text)
                .setReceivers("[\"" + to + "\"]").build().execute(1, response);
        until(() -> calls.message != null);
    }

    private static String rows(RecyclerView list) {
        list.measure(0, 0);
        // Laying the list out at 1000 × 2000 binds the visible rows. Each row's text is followed
        // by ';', so two loves read second;first; and an empty list reads as an empty string.
        list.layout(0, 0, 1000, 2000);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_text)).getText()).append(';');
        }
        return texts.toString();
    }

    @Test
    public void receivedLovesAddTheNewerOnesToTheCachedAndClear() throws Exception {
        circle("bob", "ann", "bob");
        sendLove("ann", "bob", "first");
        ReceivedLoveActivity first = Robolectric.buildActivity(ReceivedLoveActivity.class).setup().get();
        until(() -> rows(first.findViewById(R.id.rv_list)).equals("first;"));
        // Waits more than a second so the second love is sent at a later time than the first.
        Thread.sleep(1100);
        sendLove("ann", "bob", "second");

        ReceivedLoveActivity again = Robolectric.buildActivity(ReceivedLoveActivity.class).setup().get();
        // A new screen lists the newer love first, ahead of the one already shown.
        until(() -> rows(again.findViewById(R.id.rv_list)).equals("second;first;"));
        assertEquals("second;first;", rows(again.findViewById(R.id.rv_list)));
        again.findViewById(R.id.img_more).performClick();
        // Picks the clear-all item from the overflow menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_all, 0);

        until(() -> again.findViewById(R.id.tv_empty).isShown());
        assertEquals("", rows(again.findViewById(R.id.rv_list)));
        // Clearing also empties DataManager's stored loves, so a fresh screen shows none.
        assertTrue(DataManager.getInstance(app).getReceivedLoves().isEmpty());
        ReceivedLoveActivity afterClear = Robolectric.buildActivity(ReceivedLoveActivity.class).setup().get();
        until(() -> afterClear.findViewById(R.id.tv_empty).isShown());
        assertEquals("", rows(afterClear.findViewById(R.id.rv_list)));
    }

    @Test
    public void anIncomingRingOpensThePopupThatLeadsToTheSender() {
        // Robolectric's media player plays a sound once it is told its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        circle("bob", "ann", "bob");
        // Bob's app is in the foreground: one of its screens is started.
        Robolectric.buildActivity(SendLoveActivity.class).setup();
        SendRingResponse response = new SendRingResponse();
        Calls calls = new Calls();
        response.setListener(calls);
        new SendRingRequest.Builder().setUid("ann").setGid(gid).setReceivers("[\"bob\"]").build().execute(1, response);
        until(() -> calls.message != null);
        // The newest push to bob is the ring just sent.
        String body = server.pushesTo("bob").get(server.pushesTo("bob").size() - 1).get("body").getAsString();

        // Handed to the app's messaging service as FCM would.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The server's body string is passed as message data under the key body.
        service.onMessageReceived(new RemoteMessage.Builder("bob").setData(Collections.singletonMap("body", body)).build());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertMessageDialogActivity.class.getName(), shown.getComponent().getClassName());
        // The popup is built from the intent the messaging service started, with its extras.
        AlertMessageDialogActivity popup = Robolectric.buildActivity(AlertMessageDialogActivity.class, shown).setup().get();

        assertEquals(app.getString(R.string.intent_param_ring, "Ann"), ((TextView) popup.findViewById(R.id.tv_alert_message)).getText().toString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration starts asynchronously, so it is polled.
        until(() -> shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(vibrator).isVibrating());
        popup.findViewById(R.id.ok_button).performClick();
        // OK opens the location screen and selects ann, the sender, as the member it shows.
        assertEquals(LocationDetailActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann", DataManager.getInstance(app).getSelectedGroupUser().getUserInfo().getUid());
    }
}
