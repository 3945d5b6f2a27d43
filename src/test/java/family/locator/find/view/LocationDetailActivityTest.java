/*
 * Tests the member detail screen reached from the map's member list, and the place and route
 * screens it opens, against the backend the Server rule holds. Locations are fed in through
 * MapFragment2Test.report before the screens are built. openBobFromMap signs the viewer in,
 * creates AppService and MainActivity, waits for three map rows and taps the permission icon in
 * row index 1. openRoute clicks the history button and advances the main looper one second so the
 * route screen can load. The time zone test restores the default zone in a finally block.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.fragment.MapFragment2;
import family.locator.find.fragment.MapFragment2Test;
import family.locator.find.net.ReportLocationRequest;
import family.locator.find.net.ReportLocationResponse;
import family.locator.find.service.AppService;
import family.locator.find.util.TimeUtils;

/**
 * Each test runs on a fixed 411 by 891 dp screen, so list rows are laid out the same way on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LocationDetailActivityTest {
    /**
     * The sign-in helper writes the viewer's session into this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    /** Ann's map, then Bob's row in its member list, as the user taps it. */
    private LocationDetailActivity openBobFromMap() {
        TestBackend.signInApp(app, "ann", "Ann");
        Robolectric.buildService(AppService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapFragment2 map = MapFragment2Test.mapFragment(main);
        RecyclerView list = map.getView().findViewById(R.id.recycler_view);
        // The test waits until exactly three rows are laid out before touching row index 1, which
        // would otherwise be missing.
        Calls.waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(1).findViewById(R.id.iv_permission).performClick();
        Intent next;
        // The tap may start other activities first, so Intents are skipped until one targets the
        // detail screen; if none does, next ends up null.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !LocationDetailActivity.class.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(LocationDetailActivity.class, next).setup().get();
    }

    /** The day's route screen, as its button opens it, once its map has come (on today's tab). */
    private static HistoricalTrackDetailsActivity openRoute(LocationDetailActivity detail) {
        detail.findViewById(R.id.history_track).performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        HistoricalTrackDetailsActivity day = Robolectric.buildActivity(HistoricalTrackDetailsActivity.class, route).setup().get();
        // idleFor moves the main looper's clock ahead one second and runs each task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return day;
    }

    @Test
    public void memberRowOpensTheMembersDetail() throws Exception {
        String gid = MapFragment2Test.familyWithBob();
        MapFragment2Test.report("bob", gid, 40.7835, -73.9650, 80, 0);

        LocationDetailActivity detail = openBobFromMap();
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        Calls.waitFor(() -> list.getChildCount() > 0);

        assertEquals("Bob", ((TextView) detail.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("5th Avenue New York", ((TextView) list.getChildAt(0).findViewById(R.id.txt_location)).getText().toString());
    }

    @Test
    public void historyMergesNearbyStaysAndDropsShortOnes() throws Exception {
        String gid = MapFragment2Test.familyWithBob();
        // Seconds since the epoch, the unit midnight and the reported times use.
        long now = System.currentTimeMillis() / 1000;
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // Three hours back, or three before midnight: the stays lie within one day, none split.
        long start = (now - 3 * 3600 >= midnight ? now : midnight) - 3 * 3600;
        // A stay of 30 min, one of 15 min 150 m away, then one of 6 min 2 km away.
        MapFragment2Test.report("bob", gid, 40.7800, -73.9650, 80, start);
        MapFragment2Test.report("bob", gid, 40.7800, -73.9650, 80, start + 1800);
        // 0.00135° of latitude is about 150 m; this stay runs 15 min, from start+3600 to
        // start+4500.
        MapFragment2Test.report("bob", gid, 40.78135, -73.9650, 80, start + 3600);
        MapFragment2Test.report("bob", gid, 40.78135, -73.9650, 80, start + 4500);
        // 0.018° of latitude north is about 2 km; this stay lasts 360 s, 6 min.
        MapFragment2Test.report("bob", gid, 40.7980, -73.9650, 80, start + 7200);
        MapFragment2Test.report("bob", gid, 40.7980, -73.9650, 80, start + 7560);

        LocationDetailActivity detail = openBobFromMap();
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        // The item count is awaited instead of the children, because the header can be bound
        // before the history arrives.
        Calls.waitFor(() -> list.getAdapter().getItemCount() > 1);

        // The two near stays are one stay of 75 min; the short one is dropped: header + one stay.
        assertEquals(2, list.getAdapter().getItemCount());

        // Clicking needs the row's view laid out, which can happen after the adapter reports its
        // count.
        Calls.waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        Intent place = shadowOf(detail).getNextStartedActivity();
        assertEquals(HistoricalPlaceActivity.class.getName(), place.getComponent().getClassName());
        // The place screen is only built, to show it sets up from the Intent the stay row started.
        Robolectric.buildActivity(HistoricalPlaceActivity.class, place).setup();

        // The day's route screen shows the day's stays, the latest first.
        HistoricalTrackDetailsActivity day = openRoute(detail);
        // When start fell before midnight (case 01:00 above), the stays are yesterday's, so the
        // yesterday tab must be chosen before the address is read.
        if (start < midnight) {
            day.findViewById(R.id.yesterday_btn).performClick();
        }
        // The address is filled in after loading, so the test waits until it has text.
        Calls.waitFor(() -> ((TextView) day.findViewById(R.id.address)).length() > 0);
        assertEquals("5th Avenue", ((TextView) day.findViewById(R.id.address)).getText().toString());
    }

    /** Days end at the phone's midnight: in a UTC-5 zone, a stay at 23:20 is under that day's tab. */
    @Test
    public void aLateStayIsUnderItsLocalDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed offset with no daylight saving keeps the 23:20 stay five hours behind UTC on any
        // date.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            String gid = MapFragment2Test.familyWithBob();
            // Yesterday's local midnight, in the zone just set.
            long yesterday = LocalDate.now(ZoneId.systemDefault()).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            long morning = yesterday + 9 * 3600;
            // 23 h 20 min after midnight; the stay ends at 23:50, still yesterday locally, but
            // 04:20 to 04:50 the next day in UTC.
            long late = yesterday + 23 * 3600 + 1200;
            // Yesterday 09:00 to 09:30, and 23:20 to 23:50 two km away.
            for (long start : new long[] {morning, late}) {
                // The late stay is placed 0.018°, about 2 km, north of the morning one, so the two
                // are not merged.
                MapFragment2Test.report("bob", gid, start == late ? 40.7980 : 40.7800, -73.9650, 80, start);
                MapFragment2Test.report("bob", gid, start == late ? 40.7980 : 40.7800, -73.9650, 80, start + 1800);
            }
            LocationDetailActivity detail = openBobFromMap();
            RecyclerView list = detail.findViewById(R.id.recycler_view);
            Calls.waitFor(() -> list.getAdapter().getItemCount() > 1);
            HistoricalTrackDetailsActivity day = openRoute(detail);
            TextView range = day.findViewById(R.id.time_range);

            // Yesterday's tab opens on its latest stay; the day before holds neither stay.
            day.findViewById(R.id.yesterday_btn).performClick();
            // formatTime is applied to the late stay's start, the text the time range must begin
            // with.
            assertTrue(range.getText().toString().startsWith(TimeUtils.formatTime(late)));
            day.findViewById(R.id.earliest_btn).performClick();
            assertTrue(range.getText().toString().startsWith(TimeUtils.formatTime(late)));
        } finally {
            // The original zone is put back so later tests in this JVM see the zone they started
            // with.
            TimeZone.setDefault(zone);
        }
    }

    /** The refresh pulls the members' positions: the viewer stays subscribed, her device's state stays. */
    @Test
    public void refreshingAMembersDetailKeepsTheViewersSubscriptionAndDevice() throws Exception {
        MapFragment2Test.familyWithBob();
        LocationDetailActivity detail = openBobFromMap();
        // The viewer's device fields are set on the server before the refresh; the assertions
        // below show the refresh left them as they were.
        server.user("ann").addProperty("battery", 57);
        server.user("ann").addProperty("network_status", "cellular");
        View refresh = detail.findViewById(R.id.refresh_button);
        refresh.performClick();
        // The refresh button animates while the request runs, so a cleared animation marks the
        // refresh as done.
        Calls.waitFor(() -> refresh.getAnimation() == null);

        // A true status is the viewer's subscription, which the refresh must not turn off.
        assertTrue(server.user("ann").get("status").getAsBoolean());
        assertEquals(57, server.user("ann").get("battery").getAsInt());
        assertEquals("cellular", server.user("ann").get("network_status").getAsString());
    }

    @Test
    public void memberWithoutAlwaysPermissionIsAskedToTurnItOnByLink() throws Exception {
        String gid = MapFragment2Test.familyWithBob();
        JsonObject location = new JsonObject();
        location.addProperty("latitude", 40.7835);
        location.addProperty("longitude", -73.9650);
        // The report says the member allows location only while the app is in use, with an empty
        // receipt; the detail row and a permission dialog follow from that status.
        MapFragment2Test.call(new ReportLocationRequest.ReportLocationBuilder().setUid("bob").setGid(gid).setUuid("uuid-bob")
                .setReceipt("").setLocation(location.toString()).setLocationAuthStatus("whenUse").build(), new ReportLocationResponse());

        LocationDetailActivity detail = openBobFromMap();
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        Calls.waitFor(() -> list.getChildCount() > 0);
        assertEquals("Location service is suspended", ((TextView) list.getChildAt(0).findViewById(R.id.txt_location)).getText().toString());

        // This is the permission-off dialog the detail screen showed; tvSure confirms it.
        Dialog permissionOff = ShadowDialog.getLatestDialog();
        permissionOff.findViewById(R.id.tvSure).performClick();
        // The wait ends only when an AlertDialog is the latest dialog; that is the one holding the
        // link, not the first, custom dialog.
        Calls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Confirming must close the first dialog, as well as open the one with the link.
        assertFalse(permissionOff.isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("https://links.example"));
    }
}
