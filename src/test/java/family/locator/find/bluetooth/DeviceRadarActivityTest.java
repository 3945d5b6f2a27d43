package family.locator.find.bluetooth;

import static family.locator.find.bluetooth.FindDevicesActivityTest.discover;
import static family.locator.find.bluetooth.FindDevicesActivityTest.grantLocation;
import static family.locator.find.bluetooth.FindDevicesActivityTest.openRadar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.database.NotificationDao;

@RunWith(RobolectricTestRunner.class)
public class DeviceRadarActivityTest {

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        FindDevicesActivityTest.reset();
    }

    /** J1: the lost reminder is stored, and fires once when the device has not been heard for 30 s. */
    @Test
    public void lostReminderIsStoredAndFiredWhenTheDeviceGoesOutOfRange() {
        grantLocation();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FindDevicesActivity list = Robolectric.buildActivity(FindDevicesActivity.class).setup().get();
        discover("00:11:22:33:44:66", "Watch", (short) -70);
        FindDevicesActivityTest.settle();
        DeviceRadarActivity radar = openRadar(list, 0);

        CompoundButton lostSwitch = radar.findViewById(R.id.remind_device_lost_switch);
        lostSwitch.performClick();
        assertTrue(NotificationDao.getBluetoothDevices(radar).get(0).isLostNotify());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        NotificationManager notifications = (NotificationManager) radar.getSystemService(Context.NOTIFICATION_SERVICE);
        Calls.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Watch is out of range", notification.extras.getString(Notification.EXTRA_TEXT));
        // one-shot: the switch turns itself off, and that is stored too
        assertFalse(lostSwitch.isChecked());
        assertFalse(NotificationDao.getBluetoothDevices(radar).get(0).isLostNotify());
    }
}
