/*
 * Drives the device radar screen end to end. Each test prepares a device, either by enabling the
 * adapter and sending a discovery broadcast or by saving a row to the database. It then opens the
 * radar through the shared helpers in FindDevicesActivityTest, which tap the row and parcel the
 * started intent. The checks cover the one-shot lost reminder, the signal level following a new
 * reading, and the last-seen time on the map side. reset() must run before each test so the
 * singletons start empty, and settle() after each broadcast so posted work has run.
 */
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
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.database.NotificationDao;

@RunWith(RobolectricTestRunner.class)
public class DeviceRadarActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    @Before
    public void setUp() {
        // Paused for the same reason as in FindDevicesActivityTest, so the radar's pulse cannot
        // keep frames coming by itself; reset() then clears the singletons so the database starts
        // empty.
        ShadowChoreographer.setPaused(true);
        FindDevicesActivityTest.reset();
    }

    /** The lost reminder is stored, and fires once when the device is lost. */
    @Test
    public void lostReminderIsStoredAndFiredWhenTheDeviceGoesOutOfRange() {
        grantLocation();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FindDevicesActivity list = Robolectric.buildActivity(FindDevicesActivity.class).setup().get();
        discover(ADDRESS, "Headphones", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, (short) -70);
        DeviceRadarActivity radar = openRadar(list, 0);

        CompoundButton lostSwitch = radar.findViewById(R.id.remind_device_lost_switch);
        lostSwitch.performClick();
        // The tap alone must persist the flag, which is why it is read back from the database
        // rather than from the switch.
        assertTrue(NotificationDao.getBluetoothDevices(radar).get(0).isLostNotify());

        // the headphones drop their connection as they go out of range
        radar.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
        // Lets the broadcast reach its receiver before the notification is looked for.
        FindDevicesActivityTest.settle();
        NotificationManager notifications = (NotificationManager) radar.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a notification to be posted, so that get(0) below has an element to read.
        Calls.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Headphones is out of range", notification.extras.getString(Notification.EXTRA_TEXT));
        // one-shot: the switch turns itself off, and that is stored too
        assertFalse(lostSwitch.isChecked());
        // Both the switch and the stored flag are checked, so a switch that turns off without
        // saving would fail here.
        assertFalse(NotificationDao.getBluetoothDevices(radar).get(0).isLostNotify());
    }

    /** A second reading of the device moves the radar to that reading. */
    @Test
    public void aSecondReadingMovesTheRadarToIt() {
        grantLocation();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FindDevicesActivity list = Robolectric.buildActivity(FindDevicesActivity.class).setup().get();
        discover(ADDRESS, "Headphones", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, (short) -79);
        DeviceRadarActivity radar = openRadar(list, 0);
        TextView level = radar.findViewById(R.id.signal_level);
        // Worked value: rssi -79 is 10 m, and 100 − 10 = 90, shown as 90%.
        assertEquals("90%", level.getText().toString());

        // the headphones move away: rssi -89 is 31.6 m
        discover(ADDRESS, "Headphones", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, (short) -89);
        // The same address reported again must move the radar that is already open; 100 − 31.6 =
        // 68.4 is shown as 68%.
        assertEquals("68%", level.getText().toString());
    }

    /** A device last heard two days ago shows that day and time, not a day of 1970. */
    @Test
    public void aDeviceHeardDaysAgoShowsWhenItWasLastSeen() {
        grantLocation();
        BluetoothDeviceInfo stored = new BluetoothDeviceInfo();
        stored.address = ADDRESS;
        stored.name = "Headphones";
        stored.majorClass = BluetoothClass.Device.Major.AUDIO_VIDEO;
        stored.rssi = -70;
        // Timestamps are kept in seconds: now in seconds minus 2 × 24 × 3600 = 172 800 s, which is
        // two days back.
        stored.timestamp = System.currentTimeMillis() / 1000 - 2 * 24 * 3600;
        // Saved before the list is built, so row 0 exists without any discovery or enabled
        // adapter.
        NotificationDao.saveBluetoothDevices(RuntimeEnvironment.getApplication(), Collections.singletonList(stored));
        DeviceRadarActivity radar = openRadar(Robolectric.buildActivity(FindDevicesActivity.class).setup().get(), 0);

        // the map side tells when the device was last heard
        radar.findViewById(R.id.mode_checkbox).performClick();
        TextView status = radar.findViewById(R.id.timeStatusText);
        // Polls until the status text has been filled in after the click.
        Calls.waitFor(() -> status.getText().toString().startsWith("Last seen"));

        // Multiplied by 1000 because Date takes milliseconds; reading the seconds value as
        // milliseconds is what would give a day of 1970.
        Date heard = new Date(stored.timestamp * 1000);
        // The expectation uses the default locale and time zone: the month and day as two digits
        // each, then a 12-hour time with its AM/PM marker.
        assertEquals("Last seen " + new SimpleDateFormat("MM dd").format(heard) + " " + new SimpleDateFormat("hh:mm aa").format(heard),
                status.getText().toString());
    }
}
