/*
 * Builds two circles owned by u1: one shared with u2 holding Home, one shared with u3 holding
 * Office. It then turns u1's location sharing off for the second circle and stores u1's places on
 * the device. Next it sends GeofenceBroadcastReceiver an enter transition naming both places and
 * checks the pushes the server recorded. u2 must get an "in" alert naming the user and Home; u3
 * must get none.
 */
package family.locator.find.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import family.locator.find.Calls;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.AllDestinationRequest;
import family.locator.find.net.AllPlaceInfoResponse;
import family.locator.find.net.ShareCircleLocationResponse;
import family.locator.find.net.UpdateGroupShareRequest;
import family.locator.find.network.bean.AllPlaceBean;

/** A geofence transition as Play services reports it, sent on to the circle through the server. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    /** The kinds of the pushes the server sent to one user. */
    private List<String> alerts(String uid) {
        // Each push's body is a JSON string, parsed here to read aps.if_type.
        List<String> kinds = new ArrayList<>();
        for (JsonObject push : server.pushesTo(uid)) {
            kinds.add(JsonParser.parseString(push.get("body").getAsString()).getAsJsonObject()
                    .getAsJsonObject("aps").get("if_type").getAsString());
        }
        return kinds;
    }

    @Test
    public void anArrivalIsReportedOnlyToCirclesAnnSharesHerLocationWith() {
        TestBackend.signIn("u2", "Bob");
        TestBackend.signIn("u3", "Carl");
        TestBackend.signIn("u1", "Ann");
        String family = TestBackend.createCircle("u1", "Family");
        TestBackend.joinCircle("u1", family, "u2");
        String work = TestBackend.createCircle("u1", "Work");
        TestBackend.joinCircle("u1", work, "u3");
        String home = TestBackend.addPlace("u1", family, "Home", 40.78, -73.96);
        String office = TestBackend.addPlace("u1", work, "Office", 40.75, -73.98);
        ShareCircleLocationResponse share = new ShareCircleLocationResponse();
        Calls shared = new Calls();
        share.setListener(shared);
        // Sharing for the work circle is turned off before anything else happens.
        new UpdateGroupShareRequest.Builder().setUid("u1").setGid(work).setGroupShare(false).build().execute(1, share);
        // Awaiting the reply makes sure sharing is already off on the server when the broadcast
        // arrives.
        shared.await();
        Context app = RuntimeEnvironment.getApplication();
        TestBackend.signInApp(app, "u1", "Ann");
        // The places, stored as the Places tab stores them.
        AllPlaceInfoResponse places = new AllPlaceInfoResponse();
        // Fetches u1's places over HTTP and saves their regions through DataManager, ahead of the
        // broadcast that names places only by id.
        Calls all = new Calls();
        places.setListener(all);
        new AllDestinationRequest.Builder().setUid("u1").build().execute(1, places);
        DataManager.getInstance(app).saveRegions(new Gson().fromJson(all.await().message, AllPlaceBean.class).getData().getRegions());

        // The transition type and the triggered ids go in as intent extras, with Office listed
        // first.
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("geofence_transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("geofence_request_ids", new String[]{office, home}));
        // The push is sent asynchronously, so the test waits for it.
        Calls.waitFor(() -> alerts("u2").contains("in"));
        assertTrue(alerts("u2").contains("in"));
        // The latest push to u2 carries loc-args as a JSON array string of the user's name and the
        // place's name.
        assertEquals("[\"Ann\",\"Home\"]", JsonParser.parseString(server.pushesTo("u2").get(server.pushesTo("u2").size() - 1)
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("aps").getAsJsonObject("alert").get("loc-args").getAsString());
        // u3 shares Office's circle, but sharing there is off, so no arrival alert reaches u3.
        assertFalse(alerts("u3").contains("in"));
    }
}
