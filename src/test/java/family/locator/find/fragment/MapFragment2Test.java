/*
 * Drives the map tab, MapFragment2, against TestBackend. Members that other devices report on are
 * expected as markers and list rows, with status, battery and network; a member who stops sharing
 * has no marker; a stale upload hides the battery percentage; refresh uploads the device's own
 * fix; the chosen map type is applied and stored; check-in without a circle opens circle creation.
 * The static helpers send requests as other members' devices would and find the map page inside
 * MainFragment's child fragment manager. They also read the markers out of GoogleMap by
 * reflection. Each test prepares server state, signs Ann in within the app, creates AppService and
 * only then builds MainActivity.
 */
package family.locator.find.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.http.request.HttpTask;
import family.locator.find.net.AddPlaceResponse;
import family.locator.find.net.CreateDestinationRequest;
import family.locator.find.net.ReportLocationRequest;
import family.locator.find.net.ReportLocationResponse;
import family.locator.find.net.ShareCircleLocationResponse;
import family.locator.find.net.UpdateGroupShareRequest;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.service.AppService;
import family.locator.find.view.CreateCircleActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapFragment2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    /** Sends one request as another member's device would, and gives the answer. */
    public static <R extends ResponseHandler> String call(HttpTask<R> request, R response) throws Exception {
        Calls calls = new Calls();
        // The listener is set by reflection because R is known here only as a ResponseHandler; any
        // response class passed in must declare a public setListener(ResponseCallback).
        response.getClass().getMethod("setListener", ResponseCallback.class).invoke(response, calls);
        request.execute(1, response);
        // await blocks until the request is answered, and the server's message is returned.
        return calls.await().message;
    }

    /** Ann's circle "Family" with Bob in it; returns its id. */
    public static String familyWithBob() throws Exception {
        // Only Ann signs in with the paid receipt; Bob signs in without one.
        TestBackend.signIn("ann", "Ann", TestBackend.PAID_RECEIPT);
        TestBackend.signIn("bob", "Bob");
        String gid = TestBackend.createCircle("ann", "Family");
        TestBackend.joinCircle("ann", gid, "bob");
        return gid;
    }

    /** A location report from another member's device; a fix time of 0 leaves the time to the server. */
    public static void report(String uid, String gid, double latitude, double longitude, int battery, long fixTime) throws Exception {
        JsonObject location = new JsonObject();
        // The fix is sent as a JSON string inside the request; a timestamp of 0 leaves the time to
        // the server, as the method comment says.
        location.addProperty("timestamp", fixTime);
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        location.addProperty("street", "5th Avenue");
        location.addProperty("city", "New York");
        call(new ReportLocationRequest.ReportLocationBuilder().setUid(uid).setGid(gid).setUuid("uuid-" + uid).setReceipt("")
                .setLocation(location.toString()).setBattery(battery).setNetworkStatus("wifi")
                .setLocationAuthStatus("always").build(), new ReportLocationResponse());
    }

    public static MapFragment2 mapFragment(MainActivity main) {
        // Waits until the pager has added more than one page before looking for the map page among
        // them.
        Calls.waitFor(() -> pages(main).size() > 1);
        for (Fragment fragment : pages(main)) {
            if (fragment instanceof MapFragment2) {
                return (MapFragment2) fragment;
            }
        }
        View pager = main.findViewById(R.id.pager);
        // The failure message records the pager's size, visibility and page list, to show why no
        // map page was found.
        throw new AssertionError("no map tab " + pager + " " + pager.getWidth() + "x" + pager.getHeight() + " shown " + pager.isShown() + " " + main.getWindow().getDecorView().getWidth() + pages(main) + " finishing " + main.isFinishing());
    }

    /** The main screen's tab pages, which live in its MainFragment's own fragment manager. */
    private static List<Fragment> pages(MainActivity main) {
        // Before MainFragment is attached this returns an empty list, which keeps the wait in
        // mapFragment going.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment) {
                return fragment.getChildFragmentManager().getFragments();
            }
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MapFragment2 fragment) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.map_view)).getMapAsync(ready -> map[0] = ready);
        Calls.waitFor(() -> map[0] != null);
        // Reads a field named markers from GoogleMap; Field.get hands back the list object held
        // there, not a copy, so later calls see markers added after this returns.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map[0]);
    }

    @Test
    public void secondMemberShowsAsMarkerAndRowWithPlaceNearby() throws Exception {
        String gid = familyWithBob();
        // Bob reports from 40.7835, -73.9650 with 80 percent battery and a server-stamped time.
        report("bob", gid, 40.7835, -73.9650, 80, 0);
        // The School centre is 0.0006 degrees of latitude and 0.0004 of longitude from Bob, about
        // 67 m and 34 m, so roughly 75 m away and inside the 100 m radius; his row is then
        // expected to read Near School.
        call(new CreateDestinationRequest.Builder().setUid("ann").setGid(gid).setRegionName("School").setRegionAddress("5th Avenue")
                .setRegionLatitude(40.7829).setRegionLongitude(-73.9654).setRegionRadius(100).setRegionType("1").build(), new AddPlaceResponse());
        TestBackend.signInApp(app, "ann", "Ann");
        Robolectric.buildService(AppService.class).create();

        MapFragment2 map = mapFragment(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<Marker> markers = markers(map);
        RecyclerView list = map.getView().findViewById(R.id.recycler_view);
        // header (own row), Bob, footer
        Calls.waitFor(() -> list.getChildCount() == 3 && ((TextView) list.getChildAt(1).findViewById(R.id.tv_status)).getText().toString().startsWith("Near"));

        Marker bob = null;
        Marker school = null;
        for (Marker marker : markers) {
            // Member markers are recognised by a GroupUserBean tag carrying the uid, and place
            // markers by their title.
            if (marker.getTag() instanceof GroupUserBean && "bob".equals(((GroupUserBean) marker.getTag()).getUserInfo().getUid())) {
                bob = marker;
            } else if ("School".equals(marker.getTitle())) {
                school = marker;
            }
        }
        assertEquals(40.7835, bob.getPosition().latitude, 1e-9);
        assertEquals(40.7829, school.getPosition().latitude, 1e-9);
        View row = list.getChildAt(1);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.tv_member_name)).getText().toString());
        // The status joins the nearby place with the street and city that the report sent.
        assertEquals("Near School · 5th Avenue New York", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("80%", ((TextView) row.findViewById(R.id.tv_battery_level)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_network).getVisibility());
    }

    @Test
    public void aMemberNotSharingHasNoMarker() throws Exception {
        String gid = familyWithBob();
        report("bob", gid, 40.7835, -73.9650, 80, 0);
        // Bob turns off sharing for the circle after he has reported, so the server holds a
        // location for him but he has stopped sharing.
        call(new UpdateGroupShareRequest.Builder().setUid("bob").setGid(gid).setGroupShare(false).build(), new ShareCircleLocationResponse());
        TestBackend.signInApp(app, "ann", "Ann");
        Robolectric.buildService(AppService.class).create();

        MapFragment2 map = mapFragment(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<Marker> markers = markers(map);
        RecyclerView list = map.getView().findViewById(R.id.recycler_view);
        Calls.waitFor(() -> list.getChildCount() == 3);

        assertEquals("Bob", ((TextView) list.getChildAt(1).findViewById(R.id.tv_member_name)).getText().toString());
        // Bob still gets a row, showing the location_paused text, while the loop below checks that
        // no marker carries his uid.
        assertEquals(app.getString(R.string.location_paused), ((TextView) list.getChildAt(1).findViewById(R.id.tv_status)).getText().toString());
        for (Marker marker : markers) {
            assertFalse(marker.getTag() instanceof GroupUserBean && "bob".equals(((GroupUserBean) marker.getTag()).getUserInfo().getUid()));
        }
    }

    @Test
    public void aStaleUploadHidesTheBatteryLevel() throws Exception {
        String gid = familyWithBob();
        report("bob", gid, 40.7835, -73.9650, 80, 0);
        // Bob's device last reported 700 s ago (the server stamps an upload with its own clock).
        server.user("bob").addProperty("upload_timestamp", System.currentTimeMillis() / 1000 - 700);
        TestBackend.signInApp(app, "ann", "Ann");
        Robolectric.buildService(AppService.class).create();

        MapFragment2 map = mapFragment(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView list = map.getView().findViewById(R.id.recycler_view);
        // With no place nearby, the status is expected to start with the reported street.
        Calls.waitFor(() -> list.getChildCount() == 3 && ((TextView) list.getChildAt(1).findViewById(R.id.tv_status)).getText().toString().startsWith("5th"));

        View row = list.getChildAt(1);
        // The battery layout stays visible while the percentage text is GONE for an upload 700 s
        // old.
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_battery).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tv_battery_level).getVisibility());
    }

    @Test
    public void refreshReportsTheDevicesLocationAndShowsIt() throws Exception {
        familyWithBob();
        TestBackend.signInApp(app, "ann", "Ann");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(AppService.class).create();
        MapFragment2 map = mapFragment(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<Marker> markers = markers(map);
        // Ann's upload timestamp must appear on the server, yet no location may be stored for her
        // before the device has a fix.
        Calls.waitFor(() -> server.user("ann").has("upload_timestamp"));
        assertFalse(server.user("ann").has("location"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5073);
        fix.setLongitude(-0.1657);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix at 51.5073, -0.1657 is what the refresh button is expected to
        // report.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        map.getView().findViewById(R.id.refresh_button).performClick();
        // markers is the live list from the map, so this wait ends once the refreshed fix has been
        // drawn.
        Calls.waitFor(() -> !markers.isEmpty());

        // The server stores the location as a JSON string, which is parsed here to compare the
        // latitude.
        assertEquals(51.5073, JsonParser.parseString(server.user("ann").get("location").getAsString())
                .getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        // The only marker is expected to be Ann's own, tagged with her uid and placed at the
        // simulated fix.
        assertEquals("ann", ((GroupUserBean) markers.get(0).getTag()).getUserInfo().getUid());
        assertEquals(51.5073, markers.get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void mapTypeChoiceSwitchesTheMapAndIsKept() throws Exception {
        TestBackend.signIn("ann", "Ann", TestBackend.PAID_RECEIPT);
        TestBackend.signInApp(app, "ann", "Ann");
        MapFragment2 map = mapFragment(Robolectric.buildActivity(MainActivity.class).setup().get());
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) map.getView().findViewById(R.id.map_view)).getMapAsync(ready -> googleMap[0] = ready);
        Calls.waitFor(() -> googleMap[0] != null);

        map.getView().findViewById(R.id.map_type_button).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.layout_satellite).performClick();

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap[0].getMapType());
        // The satellite choice is applied to the map and also saved in DataManager.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, DataManager.getInstance(app).getMapType());
    }

    @Test
    public void checkInWithoutACircleOpensCreateCircle() throws Exception {
        // Ann signs in without creating any circle, which is the case where check-in should open
        // circle creation.
        TestBackend.signIn("ann", "Ann", TestBackend.PAID_RECEIPT);
        TestBackend.signInApp(app, "ann", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mapFragment(main);

        main.findViewById(R.id.main_check_in).performClick();

        Intent next;
        // Started services are skipped, so the first started activity is the one compared against
        // CreateCircleActivity.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("Service"));
        assertEquals(CreateCircleActivity.class.getName(), next.getComponent().getClassName());
    }
}
