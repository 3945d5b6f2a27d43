package family.locator.find.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.net.CreateCircleCallback;
import family.locator.find.net.CreateGroupRequest;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsProbeTest {
    LocalServer server;
    @After public void stop() { if (server != null) server.stop(); }

    @Test
    public void probe() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn("u1", "Ann");
        CreateCircleCallback cb = new CreateCircleCallback();
        Calls calls = new Calls();
        cb.setListener(calls);
        new CreateGroupRequest.Builder().setUid("u1").setGroupName("Family").build().execute(1, cb);
        System.out.println("create: " + calls.await().message);
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.google.android.material.tabs.TabLayout tabs = a.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).select();
        Calls.waitFor(() -> false);
        System.out.println("share row " + a.findViewById(R.id.share_location_view) + " shown=" + (a.findViewById(R.id.share_location_view) != null && a.findViewById(R.id.share_location_view).isShown()));
        tabs.getTabAt(1).select();
        Calls.waitFor(() -> false);
        System.out.println("contacts " + a.findViewById(R.id.contact_list) + " allow=" + a.findViewById(R.id.allow_access_view).isShown());
        a.findViewById(R.id.allow_access_view).performClick();
        System.out.println("perm " + java.util.Arrays.toString(shadowOf(a).getLastRequestedPermission() == null ? null : shadowOf(a).getLastRequestedPermission().requestedPermissions));
        tabs.getTabAt(3).select();
        Calls.waitFor(() -> false);
        System.out.println("OK " + a);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            System.out.println("frag " + f);
            for (Fragment c : f.getChildFragmentManager().getFragments()) System.out.println("  child " + c + " view=" + c.getView());
        }
        for (Class<? extends family.locator.find.SwipeBackActivity> t : java.util.Arrays.asList(family.locator.find.view.ConfigCircleShareInfoActivity.class, family.locator.find.view.ConfigBatteryShareActivity.class, family.locator.find.view.ConfigNetworkStatusShareActivity.class)) {
            try {
                family.locator.find.SwipeBackActivity c = Robolectric.buildActivity(t).setup().get();
                android.widget.ListView lv = c.findViewById(R.id.group_list_view);
                shadowOf(lv).populateItems();
                System.out.println(t.getSimpleName() + " rows=" + lv.getChildCount() + " count=" + lv.getAdapter().getCount());
                View row = lv.getChildAt(0);
                System.out.println("  switch=" + ((android.widget.CompoundButton) row.findViewById(R.id.switch_compat)).isChecked());
                row.findViewById(R.id.button).performClick();
                Calls.waitFor(() -> false);
                shadowOf(lv).populateItems();
                row = lv.getChildAt(0);
                System.out.println("  after switch=" + ((android.widget.CompoundButton) row.findViewById(R.id.switch_compat)).isChecked() + " groups=" + new com.google.gson.Gson().toJson(family.locator.find.contacts.DataManager.getInstance(c).getAllGroups()) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
