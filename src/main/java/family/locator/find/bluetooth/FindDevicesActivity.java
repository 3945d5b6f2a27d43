/*
 * Shows Bluetooth devices, starting from those NotificationDao stored, and grows the list as
 * BluetoothManager reports found and connected devices. onCreate wires the list and then registers
 * the manager's receiver and listeners. It scans at once when Bluetooth is ready; otherwise it
 * scans after access is granted and the adapter is on. Every reported device is merged into the
 * list and saved. The radar screen returns a device whose reminder switches are copied onto the
 * listed entry. onDestroy hands the manager back through release.
 */
package family.locator.find.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.Collections;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.database.NotificationDao;

/**
 * Lists the Bluetooth devices seen in the last week and those found by discovery and LE scan; a
 * tap opens the radar for that device.
 */
public class FindDevicesActivity extends SwipeBackActivity {

    /**
     * Marks the radar's result, so onActivityResult can tell it apart.
     */
    private static final int REQUEST_RADAR = 100;

    private final BluetoothManager manager = BluetoothManager.getInstance();
    private ArrayAdapter<BluetoothDeviceInfo> adapter;
    private DeviceRefreshHeader refreshHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_devices);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        findViewById(R.id.guide_button).setOnClickListener(v -> startActivity(new Intent(this, FindDeviceGuideActivity.class)));
        refreshHeader = findViewById(R.id.refresh_header);
        SmartRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        // A pull restarts discovery and the LE scan and closes the refresh at once; results arrive
        // later through onDeviceFound.
        refreshLayout.setOnRefreshListener(layout -> {
            startScan();
            layout.finishRefresh();
        });

        // Uses the platform's two-line row: text1 gets the name and device icon, text2 the
        // distance and signal icon.
        adapter = new ArrayAdapter<BluetoothDeviceInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                BluetoothDeviceInfo device = getItem(position);
                TextView nameText = view.findViewById(android.R.id.text1);
                TextView distanceText = view.findViewById(android.R.id.text2);
                nameText.setText(device.name);
                nameText.setCompoundDrawablesWithIntrinsicBounds(BluetoothManager.getDeviceIcon(device.majorClass, device.deviceClass), 0, 0, 0);
                distanceText.setText(BluetoothManager.formatDistance(FindDevicesActivity.this, device.rssi, device.txPower));
                // Math.max turns a negative value from getSignalIcon into 0, which the platform
                // reads as no drawable.
                distanceText.setCompoundDrawablesWithIntrinsicBounds(Math.max(0, BluetoothManager.getSignalIcon(device.rssi, device.txPower)), 0, 0, 0);
                return view;
            }
        };
        adapter.addAll(NotificationDao.getBluetoothDevices(this));
        ListView listView = findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, DeviceRadarActivity.class);
            intent.putExtra("device_info", adapter.getItem(position));
            startActivityForResult(intent, REQUEST_RADAR);
        });
        // Shows the count of stored devices before any scan result arrives.
        refreshHeader.setDeviceNum(adapter.getCount());

        manager.registerBluetoothReceiver(this);
        manager.addDeviceFoundListener(this::onDeviceFound);
        // Starts a scan whenever the adapter reports STATE_ON, for instance after
        // requestEnableBluetooth.
        manager.addAdapterStateListener(state -> {
            if (state == BluetoothAdapter.STATE_ON) {
                startScan();
            }
        });
        // Connected devices go through the same merge and save as scanned ones.
        manager.getConnectedDevices(this, devices -> {
            for (BluetoothDeviceInfo device : devices) {
                onDeviceFound(device);
            }
        });
        if (manager.isBluetoothReady(this)) {
            startScan();
        } else {
            // When access is granted but Bluetooth is off, the user is asked to turn it on, and
            // the scan waits for the STATE_ON listener. When access is denied, nothing starts.
            manager.requestBluetoothAccess(this, (allGranted, granted, denied) -> {
                if (allGranted && manager.isBluetoothEnabled()) {
                    startScan();
                } else if (allGranted) {
                    manager.requestEnableBluetooth(this);
                }
            });
        }
    }

    private void startScan() {
        manager.startDiscovery();
        manager.startLeScan();
    }

    /**
     * A device already listed keeps its reminder flags; each found device is stored so the radar
     * can save its reminder switches.
     */
    private void onDeviceFound(BluetoothDeviceInfo found) {
        // ArrayAdapter.getPosition matches by equals, so a device reported twice maps to the entry
        // already listed.
        int index = adapter.getPosition(found);
        BluetoothDeviceInfo device = index >= 0 ? adapter.getItem(index) : found;
        if (index >= 0) {
            // The listed object is updated in place, so the adapter keeps the same instance.
            device.copyFrom(found);
        } else {
            adapter.add(device);
        }
        NotificationDao.saveBluetoothDevices(this, Collections.singletonList(device));
        // The count and notifyDataSetChanged follow both branches. add already notifies the
        // adapter, but copyFrom changes the item without telling it.
        refreshHeader.setDeviceNum(adapter.getCount());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a radar result with RESULT_OK and data is applied; a plain back press gives
        // RESULT_CANCELED and changes nothing.
        if (requestCode == REQUEST_RADAR && resultCode == RESULT_OK && data != null) {
            BluetoothDeviceInfo device = data.getParcelableExtra("device_info");
            // A device no longer listed gives -1 and is ignored.
            int index = adapter.getPosition(device);
            if (index >= 0) {
                adapter.getItem(index).setFoundNotify(device.isFoundNotify());
                adapter.getItem(index).setLostNotify(device.isLostNotify());
                // Saves the radar's switches over the copy stored while the radar was open.
                NotificationDao.saveBluetoothDevices(this, Collections.singletonList(adapter.getItem(index)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerBluetoothReceiver and the listeners added in onCreate.
        manager.release(this);
        super.onDestroy();
    }
}
