/*
 * Timer task that, when run, asks the BluetoothManager singleton to cancel discovery.
 */
package family.locator.find.bluetooth;

import java.util.TimerTask;

class ScanPollTask extends TimerTask {


    ScanPollTask(DeviceRadarActivity activity) {

    }

    @Override
    public void run() {
        BluetoothManager.getInstance().cancelDiscovery();
    }
}
