/*
 * Reports the battery charge and whether the device is charging, through one lazily created
 * instance that is shared across the process and built on the application context. Each query
 * first retries the BatteryManager lookup, then reads from it.
 */
package family.locator.find.util;

import android.content.Context;
import android.os.BatteryManager;

public class BatteryHelper {
    private volatile static BatteryHelper instance;

    private Context context;
    private BatteryManager batteryManager;

    private BatteryHelper(Context context) {
        this.context = context;
        initBatteryManager();
    }

    /**
     * Double-checked locking: the volatile field makes sure other threads see a fully built
     * instance. After the first call, the context argument is ignored.
     */
    public static BatteryHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (BatteryHelper.class) {
                if (instance == null) {
                    instance = new BatteryHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void initBatteryManager() {
        if (batteryManager == null) {
            batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        }
    }

    public int getBatteryLevel() {
        initBatteryManager();

        // When no BatteryManager could be obtained, the level reads as 100.
        return batteryManager != null
                ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                : 100;
    }

    public int isCharging() {
        initBatteryManager();

        // Returns an int flag: 1 while charging, 0 otherwise, including when no manager exists.
        return batteryManager != null && batteryManager.isCharging() ? 1 : 0;
    }

}
