package family.locator.find.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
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
import server.LocalServer;

/** B6: the main screen's circle popup switches the current circle. */
@RunWith(RobolectricTestRunner.class)
public class CircleSwitchTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void switchesCircleFromPopup() {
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
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView circles = popup.getContentView().findViewById(R.id.main_circle_list);
        // Newest circle first: Work, then Family.
        assertEquals(2, circles.getAdapter().getCount());
        int at = title.getText().toString().equals("Work") ? 1 : 0;
        String other = at == 1 ? family : work;
        circles.performItemClick(circles.getAdapter().getView(at, null, circles), at, at);

        assertEquals(at == 1 ? "Family" : "Work", title.getText().toString());
        assertEquals(other, DataManager.getInstance(main).getCurGroupInfo().getGroupId());
    }
}
