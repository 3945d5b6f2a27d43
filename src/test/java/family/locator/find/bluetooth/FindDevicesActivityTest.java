/*
 * Covers the nearby-device list: discovery results become rows with a distance, a row opens its
 * radar and then its map location, the list asks to turn Bluetooth on, and it stays idle without
 * location permission. Its static helpers are shared with the other Bluetooth tests. reset()
 * clears the process-wide singletons and grants the Bluetooth permissions, and grantLocation()
 * adds location. discover() sends a found-device broadcast and settles, and openRadar() taps a row
 * and builds the radar from a parcelled copy of the started intent. Tests call them in that order:
 * reset, grant, build the list, discover, open.
 */
package family.locator.find.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import family.locator.find.R;

@RunWith(RobolectricTestRunner.class)
public class FindDevicesActivityTest {
    /**
     * Read by the asserts to tell whether the list started discovery.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // The radar's pulse repeats forever; frames run only when the clock moves.
        ShadowChoreographer.setPaused(true);
        reset();
    }

    /**
     * A fresh device manager and database for each test (both are process-wide singletons), and
     * the Bluetooth permissions a device grants at install.
     */
    static void reset() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        // The singletons are cleared through static fields named instance; if a class renames that
        // field, setStaticField fails and every test that uses reset() breaks.
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        // Both database singletons are dropped, so neither keeps a helper from an earlier test's
        // application.
        ReflectionHelpers.setStaticField(family.locator.find.database.DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(family.locator.find.database.DatabaseHelper.class, "instance", null);
    }

    /**
     * Grants fine, coarse and background location; a test that leaves this out sees the list
     * request location instead of scanning.
     */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Runs the main looper 0.1 s on: broadcasts, layout and what views posted. */
    static void settle() {
        // idleFor moves the clock; with the choreographer paused, that is what lets the frames and
        // delayed posts due within the next 0.1 s run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Discovery reports a device as the system does: ACTION_FOUND with the device and its RSSI. */
    static void discover(String address, String name, int deviceClass, short rssi) {
        // Reports for one address give equal devices, since BluetoothDevice equality goes by
        // address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BluetoothClass has no public constructor, so its int constructor is called through
        // reflection with a full device class such as AUDIO_VIDEO_HEADPHONES.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        // The RSSI must go in as a short, as the platform sends EXTRA_RSSI; a receiver reading it
        // with getShortExtra would get its default for an int extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
        settle();
    }

    /** Taps the list's row as the user does and returns the radar it opens. */
    static DeviceRadarActivity openRadar(FindDevicesActivity list, int position) {
        ListView listView = list.findViewById(R.id.device_list);
        // The position is passed as both the row position and the row id.
        listView.performItemClick(listView.getChildAt(position), position, position);
        Intent started = shadowOf(list).getNextStartedActivity();
        // Fails at once if the tap started anything but the radar, before the intent is copied.
        assertEquals(DeviceRadarActivity.class.getName(), started.getComponent().getClassName());
        // Android hands the radar a copy of the row's device, parcelled with the intent.
        Parcel parcel = Parcel.obtain();
        // Writing and re-reading the intent gives the radar its own device object, which is not
        // shared with the list's row.
        started.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        Intent radar = Intent.CREATOR.createFromParcel(parcel);
        // Bundles unparcel their extras lazily, so this class loader is the one used when the
        // radar reads the device extra.
        radar.setExtrasClassLoader(DeviceRadarActivity.class.getClassLoader());
        DeviceRadarActivity activity = Robolectric.buildActivity(DeviceRadarActivity.class, radar).setup().get();
        // Settles so that work the radar posted while starting has run before the caller reads its
        // views.
        settle();
        return activity;
    }

    /** A device found by discovery is listed with its distance; a tap opens its radar. */
    @Test
    public void discoveredDeviceIsListedAndItsRadarShowsItsSignal() {
        grantLocation();
        shadowOf(adapter).setEnabled(true);
        FindDevicesActivity list = Robolectric.buildActivity(FindDevicesActivity.class).setup().get();
        // With the adapter on and location granted, building the list is enough to start
        // discovery.
        assertTrue(adapter.isDiscovering());

        discover("00:11:22:33:44:55", "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH, (short) -79);
        ListView listView = list.findViewById(R.id.device_list);
        settle();
        assertEquals(1, listView.getCount());
        View row = listView.getChildAt(0);
        // text1 holds the name and text2 the distance; 32.8 ft is shown as 32, so the feet value
        // is truncated, not rounded.
        assertEquals("Watch", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // rssi -79 is 10 m, or 32.8 ft
        assertEquals("About 32 ft away", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("1 devices found", ((TextView) list.findViewById(R.id.tv_devices)).getText().toString());

        DeviceRadarActivity radar = openRadar(list, 0);
        assertEquals("Watch", ((TextView) radar.findViewById(R.id.device_name_text)).getText().toString());
        // 10 m of 100 is a 90 % signal
        assertEquals("90%", ((TextView) radar.findViewById(R.id.signal_level)).getText().toString());
        // On opening, the radar shows its signal side and hides the address.
        assertEquals(View.VISIBLE, radar.findViewById(R.id.signal_view).getVisibility());
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.address).getVisibility());

        // The mode checkbox swaps the two: the signal view becomes invisible and the address
        // becomes visible.
        radar.findViewById(R.id.mode_checkbox).performClick();
        settle();
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.signal_view).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.address).getVisibility());

        // The address, once visible, starts the device's location screen, which is built from that
        // intent.
        radar.findViewById(R.id.address).performClick();
        Intent where = shadowOf(radar).getNextStartedActivity();
        DeviceLocationActivity location = Robolectric.buildActivity(DeviceLocationActivity.class, where).setup().get();
        // The info line begins with the device name followed by a comma.
        assertTrue(((TextView) location.findViewById(R.id.info)).getText().toString().startsWith("Watch, "));
    }

    /** With Bluetooth off the list asks to turn it on, and scans once it is on. */
    @Test
    public void bluetoothOffIsAskedForAndScannedWhenTurnedOn() {
        grantLocation();
        FindDevicesActivity list = Robolectric.buildActivity(FindDevicesActivity.class).setup().get();
        // The adapter is off at start, so there is no discovery and a dialog asks to turn
        // Bluetooth on.
        assertFalse(adapter.isDiscovering());

        // The dialog's OK asks the system to enable Bluetooth through an activity started for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The shadow is enabled first, so the list finds the adapter on when the STATE_ON
        // broadcast arrives.
        shadowOf(adapter).setEnabled(true);
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        assertTrue(adapter.isDiscovering());
    }

    /** Without location permission nothing is scanned; a refusal leaves it so. */
    @Test
    public void deniedLocationPermissionScansNothing() {
        // There is no grantLocation here: reset() granted only the Bluetooth permissions, so
        // building the list requests location.
        shadowOf(adapter).setEnabled(true);
        FindDevicesActivity list = Robolectric.buildActivity(FindDevicesActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // One PERMISSION_DENIED for each requested permission, so the two arrays have equal
        // lengths.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // idle() runs what the result posted; settle() then lets 0.1 s pass before discovery is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertFalse(adapter.isDiscovering());
    }
}
