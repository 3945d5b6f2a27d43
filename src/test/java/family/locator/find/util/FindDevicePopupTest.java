/*
 * Shows the find-device hint from GuideDialogs at a bare view in a plain Activity. It then checks
 * the hint's text, that OK dismisses it, and that a second call opens no new popup.
 */
package family.locator.find.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import family.locator.find.R;

@RunWith(RobolectricTestRunner.class)
public class FindDevicePopupTest {

    /** The find-device hint shows at its button once per install, and OK closes it. */
    @Test
    public void findDevicePopupShowsOnceAndClosesOnOk() {
        // A plain Activity with a single view as its content gives the popup a window to anchor
        // to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View button = new View(activity);
        activity.setContentView(button);

        new GuideDialogs().showFindDevicePopup(activity, button);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.find_devices_popup),
                ((TextView) ((ViewGroup) popup.getContentView()).getChildAt(0)).getText().toString());
        popup.getContentView().findViewById(R.id.tvConfirm).performClick();
        assertFalse(popup.isShowing());

        // A second popup would become the latest one; finding the same instance shows the hint
        // appeared only once.
        new GuideDialogs().showFindDevicePopup(activity, button);
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
