/*
 * Checks each per-circle switch reached from the Settings tab. A click must change the flag on the
 * server and in the groups DataManager keeps, and redraw the switch; a refused change must leave
 * all three as they were. setUp gives user ann one circle and signs the app in. open drives
 * MainActivity to the Settings tab and starts whatever screen a row opens, and turnOff runs the
 * shared off-path for one row and its flag. saved reads a flag by serializing the first cached
 * group with Gson, so flags are named by their JSON keys.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.QuitCircleRequest;
import family.locator.find.net.QuitCircleResponse;

/** A circle's switch, from its Settings row, reaches the server and comes back in the saved groups. */
@RunWith(RobolectricTestRunner.class)
public class ConfigShareActivitiesTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    /**
     * The circle created in setUp; the refusal test quits it by this id.
     */
    private String gid;

    @Before
    public void setUp() throws Exception {
        // ann is created on the backend first, and the app signs in afterwards, so the new circle
        // is in the cache.
        TestBackend.signIn("ann", "Ann");
        gid = TestBackend.createCircle("ann", "Family");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");
    }

    @Test
    public void shareLocationSwitchIsSavedOnTheServer() throws Exception {
        turnOff(R.id.share_location_view, "group_share");
    }

    @Test
    public void lowBatteryNotifySwitchIsSavedOnTheServer() throws Exception {
        turnOff(R.id.battery_share_view, "group_battery_notify");
    }

    @Test
    public void batteryAndNetworkShareSwitchIsSavedOnTheServer() throws Exception {
        turnOff(R.id.internet_share_view, "group_battery_network_share");
    }

    @Test
    public void aRefusedChangeKeepsTheSwitchAndSaysSo() throws Exception {
        ListView list = open(R.id.share_location_view).findViewById(R.id.group_list_view);
        // Meanwhile Ann leaves the circle on another phone.
        QuitCircleResponse quit = new QuitCircleResponse();
        // Quits the circle through the real request, so the server refuses the change that
        // follows.
        Calls calls = new Calls();
        quit.setListener(calls);
        new QuitCircleRequest.QuitCircleBuilder().setUid("ann").setGid(gid).build().execute(1, quit);
        calls.await();
        // The shadow builds row views only when populateItems runs, so it runs again after each
        // change to read the current switch.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.button).performClick();
        String error = RuntimeEnvironment.getApplication().getString(R.string.share_location_error);
        Calls.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // The cached flag stays true, and the switch stays checked.
        assertTrue(saved("group_share"));
        shadowOf(list).populateItems();
        assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.switch_compat)).isChecked());
    }

    private void turnOff(int row, String flag) throws Exception {
        ListView list = open(row).findViewById(R.id.group_list_view);
        shadowOf(list).populateItems();
        // A new circle starts with the flag on, so the switch is checked before the click.
        assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.switch_compat)).isChecked());

        list.getChildAt(0).findViewById(R.id.button).performClick();
        // Polls the cached group until the flag turns false.
        Calls.waitFor(() -> !saved(flag));
        // The server's copy of the first circle holds the flag as a boolean under the same key.
        assertFalse(server.circlesOf("ann").get(0).getAsJsonObject().get(flag).getAsBoolean());
        assertFalse(saved(flag));
        shadowOf(list).populateItems();
        assertFalse(((CompoundButton) list.getChildAt(0).findViewById(R.id.switch_compat)).isChecked());
    }

    /** Clicks the row of the Settings tab and starts the screen it opens. */
    private SwipeBackActivity open(int row) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the tab layout has been laid out before selecting a tab.
        Calls.waitFor(() -> main.findViewById(R.id.tab_layout).getWidth() > 0);
        shadowOf(main).clearNextStartedActivities();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        Calls.waitFor(() -> main.findViewById(R.id.info_view) != null);
        main.findViewById(row).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The target class comes from the intent, so one helper opens whichever SwipeBackActivity
        // subclass the row leads to; any other class makes asSubclass throw ClassCastException.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(SwipeBackActivity.class), next).setup().get();
    }

    private boolean saved(String flag) {
        // Gson serializes the cached GroupInfoBean to reach the flag by its JSON name; a missing
        // key makes getAsBoolean fail with a NullPointerException.
        return new Gson().toJsonTree(DataManager.getInstance(RuntimeEnvironment.getApplication()).getAllGroups().get(0))
                .getAsJsonObject().get(flag).getAsBoolean();
    }
}
