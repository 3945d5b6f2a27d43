/*
 * Tests the main screen hosted by MainActivity: switching the current circle from the title popup,
 * which page and top-bar parts each tab shows, and whether the tabs come back when the screen is
 * recreated from saved state. Each test signs in through TestBackend and builds the activity with
 * Robolectric. It waits for layout or for circle data from the server before it clicks anything.
 */
package family.locator.find.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.thirdparty.NoScrollViewPager;

/** The main screen's tabs and top bar; its circle popup switches the current circle. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    @Test
    public void switchesCircleFromPopup() {
        // Ann has to exist before she can create circles; signing in again afterwards gives the
        // app a session that holds both circles.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        String family = TestBackend.createCircle("u1", "Family");
        String work = TestBackend.createCircle("u1", "Work");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.main_top_circles_layout);
        // The pager lays its pages out on the next frame; the circles' members load from the server.
        Calls.waitFor(() -> main.findViewById(R.id.map_view) != null
                && DataManager.getInstance(main).getGroupDetails(family) != null);

        title.performClick();
        // The popup is not reachable from the activity's views, so it is taken from Robolectric's
        // record of the latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView circles = popup.getContentView().findViewById(R.id.main_circle_list);
        // Newest circle first: Work, then Family.
        assertEquals(2, circles.getAdapter().getCount());
        // Whichever circle the title shows, the other one is picked. If the title reads Work,
        // Family sits at position 1; otherwise Work sits at position 0.
        int at = title.getText().toString().equals("Work") ? 1 : 0;
        String other = at == 1 ? family : work;
        // The row view is built from the adapter so that performItemClick has a view, and the
        // position and id passed are the same index.
        circles.performItemClick(circles.getAdapter().getView(at, null, circles), at, at);

        assertEquals(at == 1 ? "Family" : "Work", title.getText().toString());
        // The choice must update DataManager's current circle as well as the title.
        assertEquals(other, DataManager.getInstance(main).getCurGroupInfo().getGroupId());
    }

    @Test
    public void eachTabShowsItsPageAndItsTopBar() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calls.waitFor(() -> main.findViewById(R.id.tab_layout).getWidth() > 0);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        NoScrollViewPager pager = main.findViewById(R.id.pager);
        View topBar = main.findViewById(R.id.fmm_content_layout);
        View checkIn = main.findViewById(R.id.main_check_in);
        // Tab, then whether the top bar and its check-in show: circle, places, settings, back to map.
        int[][] expected = {{1, 0, 0}, {2, 1, 0}, {3, 0, 0}, {0, 1, 1}};
        for (int[] tab : expected) {
            tabs.getTabAt(tab[0]).select();
            // The pager's page index must equal the selected tab index.
            assertEquals(tab[0], pager.getCurrentItem());
            assertTrue(pager.isShown());
            assertEquals(tab[1] == 1 ? View.VISIBLE : View.GONE, topBar.getVisibility());
            // isShown also needs every ancestor visible, so check-in counts as hidden whenever the
            // top bar is GONE.
            assertEquals(tab[2] == 1, checkIn.isShown());
        }
    }

    /** Recreated with its saved state (the phone turned), the main screen still shows its tabs. */
    @Test
    public void theRecreatedScreenShowsItsTabs() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        Bundle saved = new Bundle();
        // The first activity saves its state into the bundle and is taken through pause, stop and
        // destroy, as on a rotation.
        Robolectric.buildActivity(MainActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        // setup(saved) hands the bundle to the new activity's creation and restore steps.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The tab layout may not exist until the restored fragment has built its view, hence the
        // null check before reading its width.
        Calls.waitFor(() -> main.findViewById(R.id.tab_layout) != null
                && main.findViewById(R.id.tab_layout).getWidth() > 0);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertTrue(tabs != null && tabs.isShown());
        assertEquals(4, tabs.getTabCount());
    }
}
