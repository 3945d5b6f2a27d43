package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.fragment.SettingFragment;
import family.locator.find.net.QuitCircleRequest;
import family.locator.find.net.QuitCircleResponse;
import server.LocalServer;

/** F1–F3: a circle's switch, from its Settings row, reaches the server and comes back in the saved groups. */
@RunWith(RobolectricTestRunner.class)
public class ConfigShareActivitiesTest {
    private LocalServer server;
    private String gid;

    @Before
    public void setUp() throws Exception {
        System.out.println("T0 " + System.currentTimeMillis());
        server = TestBackend.start();
        TestBackend.signIn("ann", "Ann");
        gid = TestBackend.createCircle("ann", "Family");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");
    }

    @After
    public void tearDown() {
        server.stop();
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
        QuitCircleResponse quit = new QuitCircleResponse();
        Calls calls = new Calls();
        quit.setListener(calls);
        new QuitCircleRequest.QuitCircleBuilder().setUid("ann").setGid(gid).build().execute(1, quit);
        calls.await();
        ListView list = open(R.id.share_location_view).findViewById(R.id.group_list_view);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.button).performClick();
        Calls.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_location_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(saved("group_share"));
        shadowOf(list).populateItems();
        assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.switch_compat)).isChecked());
    }

    private void turnOff(int row, String flag) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SwipeBackActivity screen = open(row);
        ListView list = screen.findViewById(R.id.group_list_view);
        shadowOf(list).populateItems();
        assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.switch_compat)).isChecked());

        System.out.println("T1 " + System.currentTimeMillis());
        list.getChildAt(0).findViewById(R.id.button).performClick();
        System.out.println("T2 " + System.currentTimeMillis());
        Calls.waitFor(() -> !saved(flag));
        System.out.println("T3 " + System.currentTimeMillis() + " progress=" + (screen.progressDialog != null && screen.progressDialog.isShowing()));
        family.locator.find.net.ShareCircleLocationResponse r = new family.locator.find.net.ShareCircleLocationResponse();
        Calls c = new Calls();
        r.setListener(c);
        new family.locator.find.net.UpdateGroupShareRequest.Builder().setUid("ann").setGid(gid).setGroupShare(false).build().execute(1, r);
        System.out.println("direct " + c.await().message + " / " + c.failure);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState());
            for (int i = 0; i < Math.min(12, e.getValue().length); i++) System.out.println("    " + e.getValue()[i]);
        }
        System.out.println("DEBUG toast=" + ShadowToast.getTextOfLatestToast() + " server=" + server.circlesOf("ann") + " saved=" + new Gson().toJson(DataManager.getInstance(RuntimeEnvironment.getApplication()).getAllGroups()) + " user=" + DataManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo());

        assertFalse(server.circlesOf("ann").get(0).getAsJsonObject().get(flag).getAsBoolean());
        assertFalse(saved(flag));
        shadowOf(list).populateItems();
        assertFalse(((CompoundButton) list.getChildAt(0).findViewById(R.id.switch_compat)).isChecked());
    }

    /** Clicks the Settings row and starts the screen it opens. */
    private SwipeBackActivity open(int row) throws Exception {
        SwipeBackActivity host = Robolectric.buildActivity(SwipeBackActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment()).commitNow();
        host.findViewById(row).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(SwipeBackActivity.class), next).setup().get();
    }

    private boolean saved(String flag) {
        return new Gson().toJsonTree(DataManager.getInstance(RuntimeEnvironment.getApplication()).getAllGroups().get(0))
                .getAsJsonObject().get(flag).getAsBoolean();
    }
}
