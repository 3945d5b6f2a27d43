/*
 * Exercises the Places tab against the test backend. setUp gives u1 a circle that u2 has joined,
 * with one place, Home. Each test signs the app in as u1 and drives the tab's views. The
 * openPlaces, row and member helpers find views by polling through waitFor, which moves the main
 * looper on 20 ms before each check so that server replies and layout passes get processed.
 * Assertions read both sides: the server's stored places and notify flags, and the device's
 * NotificationDao records and widgets.
 */
package family.locator.find.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.database.NotificationDao;
import family.locator.find.view.CreatePlaceActivity;
import family.locator.find.view.InputCircleInvitationActivity;
import family.locator.find.view.PlaceDetailsActivity;

/**
 * The Places tab of the main screen: its list, creating and removing places, their alert
 * switches, and the details screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceMapFragmentTest {
    /**
     * As a JUnit rule on an instance field, the server is built anew for each test, so places and
     * flags from one test don't carry into the next.
     */
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    /**
     * Circle id from createCircle; server.placesOf and the NotificationDao queries are keyed on
     * it.
     */
    private String gid;
    /**
     * Id of the one place added in setUp. It is index 0 of the circle's places, so a place created
     * in a test is expected at index 1.
     */
    private String home;

    @Before
    public void setUp() throws Exception {
        // Both accounts are made before the circle, so u2 can join it. That gives Home one other
        // member whose alerts the tests switch off.
        TestBackend.signIn("u2", "Bob");
        TestBackend.signIn("u1", "Ann");
        gid = TestBackend.createCircle("u1", "Family");
        TestBackend.joinCircle("u1", gid, "u2");
        home = TestBackend.addPlace("u1", gid, "Home", 40.78, -73.96);
    }

    /** Signs Ann in, starts the app's main screen and opens its Places tab. */
    private MainActivity openPlaces() {
        // The app session has to be set before buildActivity, because setup() runs the activity's
        // create, start and resume in one go.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        return main;
    }

    /** Calls.waitFor, with the clock moving on: screens are laid out on the display's frames. */
    static void waitFor(BooleanSupplier condition) {
        // Each poll first lets 20 ms of looper time pass, so posted callbacks and frame-driven
        // layout run between checks. How long to keep polling is left to Calls.waitFor.
        Calls.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The list row that shows the place of that name, once it is shown. */
    private static View row(Activity activity, String name) {
        // A one-element array lets the lambda hand the found row out, since it can't assign a
        // local variable.
        View[] found = new View[1];
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.invisible_list);
            // The list may not be inflated on early polls, hence the null check. Only rows that
            // are currently laid out are children, so a name shows up only once the list has drawn
            // it; if two rows share a name, the last one wins.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.tv_name);
                if (text != null && name.equals(text.getText().toString())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void listsTheCirclesPlacesAndStoresTheirNotifySettings() {
        MainActivity main = openPlaces();
        // The row's description line is expected to read the place's name. Once a row exists, the
        // empty-state layout must be gone.
        assertEquals("Home", ((TextView) row(main, "Home").findViewById(R.id.tv_des)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.view_empty_layout).getVisibility());
        // Notify configs are stored some time after the list loads, so the test waits for them.
        // The first one must belong to u2, the circle's other member.
        waitFor(() -> !NotificationDao.getMemberNotifyConfigs(main, gid, home).isEmpty());
        assertEquals("u2", NotificationDao.getMemberNotifyConfigs(main, gid, home).get(0).getUserInfo().getUid());
    }

    @Test
    public void createsAPlaceFromTheTypeButtons() {
        MainActivity main = openPlaces();
        row(main, "Home");
        // The school type button is expected to launch creation with place_type 1.
        main.findViewById(R.id.view_school_data).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("place_type", -1));
        // The create screen is built from the captured intent, as the system would launch it. For
        // type 1 its name field comes filled with "School".
        CreatePlaceActivity create = Robolectric.buildActivity(CreatePlaceActivity.class, intent).setup().get();
        assertEquals("School", ((TextView) create.findViewById(R.id.et_name)).getText().toString());
        ((TextView) create.findViewById(R.id.et_name)).setText("Campus");
        ((SeekBar) create.findViewById(R.id.seekbar_radius)).setProgress(40);
        // The seek bar was set to progress 40, but the saved radius is asserted to be 50, so the
        // stored radius is derived from the progress, not equal to it.
        create.findViewById(R.id.save_button).performClick();
        // The screen finishing marks the end of the save.
        waitFor(create::isFinishing);
        List<JsonObject> places = server.placesOf(gid);
        // Two places: setUp's Home at index 0, the new one at index 1.
        assertEquals(2, places.size());
        assertEquals("Campus", places.get(1).get("region_name").getAsString());
        assertEquals(50, places.get(1).get("region_radius").getAsDouble(), 0);
        assertEquals(1, places.get(1).get("region_type").getAsInt());
        // RESULT_OK is fed back for the captured intent so the fragment handles the return from
        // the create screen; the new row is then expected in the list.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(row(main, "Campus") != null);
    }

    /** A row's icon is its place's type: a school's row has the school icon. */
    @Test
    public void aSchoolsRowHasTheSchoolIcon() {
        // addPlace takes no type, so the stored record is changed to type 1 afterwards, the same
        // value the school button sends.
        TestBackend.addPlace("u1", gid, "Campus", 40.80, -73.96);
        server.placesOf(gid).get(1).addProperty("region_type", 1);
        ImageView icon = row(openPlaces(), "Campus").findViewById(R.id.iv_type);
        // getCreatedFromResId reports which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_school_place, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Analytics hears of a deletion when a place is removed, not when the list is fetched. */
    @Test
    public void removesAPlaceFromTheList() {
        MainActivity main = openPlaces();
        // This click only opens a confirmation dialog. A zero count here shows the event isn't
        // logged when the list loads or when the dialog opens.
        row(main, "Home").findViewById(R.id.item_right).performClick();
        assertEquals(0, deletePlaceEvents());
        ShadowDialog.getLatestDialog().findViewById(R.id.text_btn_remove).performClick();
        // Waiting on the empty-state layout gives the removal time to reach the server and the
        // list.
        waitFor(() -> main.findViewById(R.id.view_empty_layout).getVisibility() == View.VISIBLE);
        assertTrue(server.placesOf(gid).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_empty_layout).getVisibility());
        // Exactly one event, so confirming the removal logs it once.
        assertEquals(1, deletePlaceEvents());
    }

    /**
     * Counts log lines under the FirebaseAnalytics tag whose message starts with the delete_place
     * event. The trailing space keeps out longer event names that share the prefix.
     */
    private static long deletePlaceEvents() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("event delete_place ")).count();
    }

    @Test
    public void theBellTurnsAllAlertsOfAPlaceOff() {
        MainActivity main = openPlaces();
        View bell = row(main, "Home").findViewById(R.id.iv_accept_or_refuse);
        // The configs must be stored before the click; the later assertions read them back from
        // NotificationDao.
        waitFor(() -> !NotificationDao.getMemberNotifyConfigs(main, gid, home).isEmpty());
        bell.performClick();
        // notifyOf gives two flags for u2 at Home as u1 holds them. The details test shows index 0
        // follows the arrival button and index 1 departure, so {false, false} means the bell
        // turned both off.
        waitFor(() -> !server.notifyOf(home, "u1", "u2")[0]);
        assertArrayEquals(new boolean[]{false, false}, server.notifyOf(home, "u1", "u2"));
        // The local record has to catch up with the server. Both its arrival and departure flags
        // end up off.
        waitFor(() -> !NotificationDao.getMemberNotifyConfigs(main, gid, home).get(0).isRegionPushIn());
        assertFalse(NotificationDao.getMemberNotifyConfigs(main, gid, home).get(0).isRegionPushOut());
    }

    @Test
    public void aPlacesDetailsTurnOneMembersArrivalAlertOff() {
        MainActivity main = openPlaces();
        waitFor(() -> !NotificationDao.getMemberNotifyConfigs(main, gid, home).isEmpty());
        ListView list = main.findViewById(R.id.invisible_list);
        View place = row(main, "Home");
        // An item click at the row's own position is what opens the details screen.
        list.performItemClick(place, list.getPositionForView(place), 0);
        Intent intent;
        do {
            // Skips other activities the main screen started until the details intent comes up.
            // The loop expects that intent to be in the queue.
            intent = shadowOf(main).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(PlaceDetailsActivity.class.getName()));
        PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class, intent).setup().get();
        // The arrival button in u2's row of the details list.
        member(details, "Bob").findViewById(R.id.btn_notify_arrive).performClick();
        waitFor(() -> !server.notifyOf(home, "u1", "u2")[0]);
        // Only the arrival flag drops, giving {false, true}.
        assertArrayEquals(new boolean[]{false, true}, server.notifyOf(home, "u1", "u2"));
        // The details screen's arrival switch follows the server, while the departure switch stays
        // checked.
        waitFor(() -> !((Switch) member(details, "Bob").findViewById(R.id.push_in_switch2)).isChecked());
        assertTrue(((Switch) member(details, "Bob").findViewById(R.id.push_out_switch)).isChecked());
    }

    /** The row of the details screen's member list that shows that member. */
    private static View member(Activity details, String name) {
        // Unlike row, this reads lv_list without a null check, so the details layout must be set
        // before the first poll. A later non-matching child keeps the earlier match.
        View[] found = new View[1];
        waitFor(() -> {
            ListView list = details.findViewById(R.id.lv_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.name);
                found[0] = text != null && name.equals(text.getText().toString()) ? list.getChildAt(i) : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aPlaceNeedsAName() {
        // No main screen here: the create screen is started directly with type 2 for the signed-in
        // u1.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePlaceActivity.class).putExtra("place_type", 2);
        CreatePlaceActivity create = Robolectric.buildActivity(CreatePlaceActivity.class, intent).setup().get();
        ((TextView) create.findViewById(R.id.et_name)).setText("");
        // The name field was cleared first, so the save meets an empty name.
        create.findViewById(R.id.save_button).performClick();
        // The toast appears asynchronously, so the test waits for it before comparing its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(create.getString(R.string.region_name_empty), ShadowToast.getTextOfLatestToast());
        // The screen stays open and the server still holds only Home.
        assertFalse(create.isFinishing());
        assertEquals(1, server.placesOf(gid).size());
    }

    @Test
    public void withoutACircleOffersToCreateOrJoinOne() {
        // u3 is in no circle, which is the case this test checks.
        TestBackend.signIn("u3", "Carl");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u3", "Carl");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The Places tab's views exist once view_home_data can be found.
        waitFor(() -> main.findViewById(R.id.view_home_data) != null);
        // Drains every intent started during start-up so that the next check sees only what the
        // click started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // What the main screen started on its own (settings pages) is no part of this.
        }
        main.findViewById(R.id.view_home_data).performClick();
        // Without a circle, a type button starts no create screen and shows a dialog instead.
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's join button leads to the invitation-code screen.
        dialog.findViewById(R.id.text_btn_join).performClick();
        assertEquals(InputCircleInvitationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
