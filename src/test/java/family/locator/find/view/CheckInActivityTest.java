/*
 * Drives the check-in screen end to end under Robolectric against the local test backend.
 * openCheckIn signs the app in with a two-member circle, grants location permission, feeds a GPS
 * fix at Hyde Park, starts the main screen and follows its check-in button to CheckInActivity. The
 * two tests then wait for the nearby-places list to fill. One checks what the list shows. The
 * other picks the first place and reads back both the activity result and the push the backend
 * recorded for the other member.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.fragment.MapFragment2Test;

/**
 * Fixes the simulated screen at 411 by 891 dp, so every run measures the layouts at the same phone
 * size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CheckInActivityTest {
    /**
     * This shared application is used for sign-in, the permission grants and the location service
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    /** Ann, at Hyde Park, opens the check-in screen from her map. */
    private CheckInActivity openCheckIn() throws Exception {
        // Prepares the circle through MapFragment2Test's helper; the first test later reads the
        // pushes stored for the member id bob.
        MapFragment2Test.familyWithBob();
        TestBackend.signInApp(app, "ann", "Ann");
        // Both permissions are granted before MainActivity is built, so the fix below can be read
        // from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates lie in Hyde Park, the place both tests expect back in the address and
        // in the list.
        fix.setLatitude(51.5070);
        fix.setLongitude(-0.1650);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapFragment2Test.mapFragment(main);

        main.findViewById(R.id.main_check_in).performClick();
        Intent next;
        // The main screen may start other activities first. Started intents are drained one by one
        // until one targets CheckInActivity; if none does, the loop ends with next set to null.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !CheckInActivity.class.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(CheckInActivity.class, next).setup().get();
    }

    @Test
    public void checkInSendsTheChosenNearbyPlaceToTheCircle() throws Exception {
        CheckInActivity checkIn = openCheckIn();
        ListView places = checkIn.findViewById(R.id.check_in_locations_list_view);
        // Waits until the adapter has places and at least one row view exists, because the item
        // click below needs a child view.
        Calls.waitFor(() -> places.getAdapter().getCount() > 0 && places.getChildCount() > 0);
        assertTrue(((TextView) checkIn.findViewById(R.id.current_address_text_view)).getText().toString().contains("Hyde Park"));

        // Picks the place at position 0; the activity then finishes by itself, which is what the
        // next line waits for.
        places.performItemClick(places.getChildAt(0), 0, 0);
        Calls.waitFor(checkIn::isFinishing);

        // A check_in_result of 1 marks the check-in as sent; -1 is only the default returned when
        // the extra is absent.
        assertEquals(1, shadowOf(checkIn).getResultIntent().getIntExtra("check_in_result", -1));
        // Takes the newest push stored for bob. Its body is a JSON string, and the check-in fields
        // sit in its aps object.
        JsonObject aps = JsonParser.parseString(server.pushesTo("bob").get(server.pushesTo("bob").size() - 1)
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("aps");
        assertEquals("checkin", aps.get("if_type").getAsString());
        // if_user_location is itself a JSON string, so it is parsed a second time to reach street.
        assertEquals("Hyde Park", JsonParser.parseString(aps.get("if_user_location").getAsString())
                .getAsJsonObject().get("street").getAsString());
    }

    /** The list offers the five nearby places the geocoder answers, each by its kind and name. */
    @Test
    public void theListOffersTheNearbyPlacesByKindAndName() throws Exception {
        CheckInActivity checkIn = openCheckIn();
        ListView places = checkIn.findViewById(R.id.check_in_locations_list_view);
        // Waits for more than one row, so the count below is not read while the list is still
        // partly filled.
        Calls.waitFor(() -> places.getAdapter().getCount() > 1 && places.getChildCount() > 1);

        assertEquals(5, places.getAdapter().getCount());
        // Each row shows the place kind, a space, then its name.
        assertEquals("park Hyde Park", ((TextView) places.getChildAt(0).findViewById(R.id.item_location_text)).getText().toString());
    }
}
