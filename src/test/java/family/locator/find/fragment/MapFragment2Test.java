package family.locator.find.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.http.request.HttpTask;
import family.locator.find.net.AddPlaceResponse;
import family.locator.find.net.CreateCircleCallback;
import family.locator.find.net.CreateDestinationRequest;
import family.locator.find.net.CreateGroupRequest;
import family.locator.find.net.CreateInvitationCodeCallback;
import family.locator.find.net.CreateInvitationCodeRequest;
import family.locator.find.net.JoinCircleCallback;
import family.locator.find.net.JoinCircleRequest;
import family.locator.find.net.ReportLocationRequest;
import family.locator.find.net.ReportLocationResponse;
import family.locator.find.service.AppService;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapFragment2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sends one request as another member's device would, and gives the answer. */
    static <R extends ResponseHandler> String call(HttpTask<R> request, R response) throws Exception {
        Calls calls = new Calls();
        response.getClass().getMethod("setListener", ResponseCallback.class).invoke(response, calls);
        request.execute(1, response);
        return calls.await().message;
    }

    /** Ann's circle "Family" with Bob in it; returns its id. */
    private String familyWithBob() throws Exception {
        TestBackend.signIn("ann", "Ann", TestBackend.PAID_RECEIPT);
        TestBackend.signIn("bob", "Bob");
        String created = call(new CreateGroupRequest.Builder().setUid("ann").setGroupName("Family").build(), new CreateCircleCallback());
        String gid = JsonParser.parseString(created).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("gid").getAsString();
        String code = JsonParser.parseString(call(new CreateInvitationCodeRequest.Builder().setUid("ann").setGid(gid).build(),
                new CreateInvitationCodeCallback())).getAsJsonObject().getAsJsonObject("data").get("invite_code").getAsString();
        call(new JoinCircleRequest.Builder().setUid("bob").setGid(gid).setInviteCode(code).build(), new JoinCircleCallback());
        return gid;
    }

    private void report(String uid, String gid, double latitude, double longitude, int battery) throws Exception {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        location.addProperty("street", "5th Avenue");
        location.addProperty("city", "New York");
        call(new ReportLocationRequest.ReportLocationBuilder().setUid(uid).setGid(gid).setUuid("uuid-" + uid).setReceipt("")
                .setLocation(location.toString()).setBattery(battery).setNetworkStatus("wifi")
                .setLocationAuthStatus("always").build(), new ReportLocationResponse());
    }

    private static MapFragment2 mapFragment(MainActivity main) {
        // The first layout pass (which makes the pager's pages) waits for a display frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment2) {
                return (MapFragment2) fragment;
            }
        }
        View pager = main.findViewById(R.id.pager);
        throw new AssertionError("no map tab " + pager + " " + pager.getWidth() + "x" + pager.getHeight() + " shown " + pager.isShown() + " " + main.getWindow().getDecorView().getWidth() + main.getSupportFragmentManager().getFragments() + " finishing " + main.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MapFragment2 fragment) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.map_view)).getMapAsync(ready -> map[0] = ready);
        System.out.println("BEFORE idle " + ShadowLooper.shadowMainLooper().isIdle() + " next " + ShadowLooper.shadowMainLooper().getNextScheduledTaskTime() + " now " + android.os.SystemClock.uptimeMillis());
        ShadowLooper.shadowMainLooper().idle();
        System.out.println("AFTER idle " + map[0] + ShadowLooper.shadowMainLooper().isIdle() + " next " + ShadowLooper.shadowMainLooper().getNextScheduledTaskTime() + " now " + android.os.SystemClock.uptimeMillis());
        Calls.waitFor(() -> map[0] != null);
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map[0]);
    }

    @Test
    public void secondMemberShowsAsMarkerAndRowWithPlaceNearby() throws Exception {
        String gid = familyWithBob();
        report("bob", gid, 40.7835, -73.9650, 80);
        call(new CreateDestinationRequest.Builder().setUid("ann").setGid(gid).setRegionName("School").setRegionAddress("5th Avenue")
                .setRegionLatitude(40.7829).setRegionLongitude(-73.9654).setRegionRadius(100).setRegionType("1").build(), new AddPlaceResponse());
        TestBackend.signInApp(app, "ann", "Ann");
        Robolectric.buildService(AppService.class).create();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapFragment2 map = mapFragment(main);
        List<Marker> markers = markers(map);
        Calls.waitFor(() -> !markers.isEmpty());

        System.out.println("MARKERS " + markers.size());
        family.locator.find.contacts.DataManager dm = family.locator.find.contacts.DataManager.getInstance(app);
        System.out.println("USER " + dm.getUserInfo() + " details " + dm.getCurGroupDetails() + " receipt " + dm.getSubReceipt() + " resumed " + map.isResumed() + " server " + server.user("ann"));
        for (Marker m : markers) System.out.println("  " + m.getPosition() + " " + m.getTag() + " " + m.getTitle());
        RecyclerView list = map.getView().findViewById(R.id.recycler_view);
        System.out.println("ITEMS " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) dump(list.getChildAt(i), "  ");
    }

    private static void dump(View v, String indent) {
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + text + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
