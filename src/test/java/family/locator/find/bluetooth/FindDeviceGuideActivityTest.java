/*
 * Checks that the device list's guide button starts the guide screen, that the guide lists three
 * steps with their title and description texts, and that its bottom button closes it.
 */
package family.locator.find.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import family.locator.find.R;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceGuideActivityTest {

    /** The device list's guide button opens the guide, which lists each step with its text. */
    @Test
    public void guideButtonOpensTheStepsWithTheirTexts() {
        // Clears the shared singletons and grants the Bluetooth permissions before the list is
        // built.
        FindDevicesActivityTest.reset();
        FindDevicesActivity list = Robolectric.buildActivity(FindDevicesActivity.class).setup().get();
        list.findViewById(R.id.guide_button).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        FindDeviceGuideActivity guide = Robolectric.buildActivity(FindDeviceGuideActivity.class, intent).setup().get();
        // Moves the main looper on 20 ms, so work the guide posted while starting has run before
        // its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        ListView steps = guide.findViewById(R.id.guide_list);
        // Three steps; row 0 carries the first step's title and row 2 the last step's description.
        assertEquals(3, steps.getCount());
        assertEquals("Turn on Bluetooth", ((TextView) steps.getChildAt(0).findViewById(R.id.tv_title1)).getText().toString());
        assertEquals("When the device is close, play a sound to find it.",
                ((TextView) steps.getChildAt(2).findViewById(R.id.tv_description)).getText().toString());
        guide.findViewById(R.id.button).performClick();
        // isFinishing shows that the button closed the guide.
        assertTrue(guide.isFinishing());
    }
}
