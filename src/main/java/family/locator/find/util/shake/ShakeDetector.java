/*
 * Detects a shake from accelerometer readings and reports it to one listener, vibrating the phone
 * for one second each time. getInstance keeps a single detector per process, bound to the
 * application context. start registers for the fastest sensor rate, and stop unregisters and
 * clears the listener, so setListener must be called again after each stop. Samples closer
 * together than 70 ms are dropped, and each kept sample is compared with the previous one.
 */
package family.locator.find.util.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import family.locator.find.util.CommonUtils;

public class ShakeDetector {
    private static volatile ShakeDetector instance;
    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private long lastUpdateTime;
    private float lastX, lastY, lastZ;
    private ShakeListener listener;

    public ShakeDetector(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field creates the detector once; storing the
     * application context keeps the singleton from holding the caller's activity.
     */
    public static ShakeDetector getInstance(Context context) {
        if (instance == null) {
            synchronized (ShakeDetector.class) {
                if (instance == null) {
                    instance = new ShakeDetector(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long curTime = System.currentTimeMillis();
            long diffTime = (curTime - lastUpdateTime);
            // 两次采样的最小间隔（毫秒）
            long interval = 70;
            // lastUpdateTime starts at 0, so the first event always passes this check.
            if (diffTime < interval) {
                return;
            }
            lastUpdateTime = curTime;
            // 传感器信息改变时执行该方法
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;
            lastX = x;
            lastY = y;
            lastZ = z;
            // 计算加速度
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 10000;
            // The change vector's length is divided by the elapsed milliseconds and scaled by
            // 10000. Example: a change of length 28 over 70 ms gives 28 / 70 * 10000 = 4000, which
            // reaches 3500 and counts as a shake; over 70 ms the change must be at least 24.5.
            double limit = 3500;
            if (speed>=limit&&listener != null) {
                listener.onShake();
                CommonUtils.vibrate(context,1000L);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // 当传感器精度改变时

        }
    };

    public void start() {
        // Guarded on sensorManager so that repeated start calls do not register the listener
        // twice.
        if (sensorManager==null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager!=null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (accelerometer!=null) {
                // 给传感器注册监听器，然后由自定义的监听器实现具体的监听行为
                // 这个里面，我们注册的是定义好的加速度监听器
                sensorManager.registerListener(sensorListener,
                        accelerometer,// 给传感器注册监听器
                        SensorManager.SENSOR_DELAY_FASTEST ); //SENSOR_DELAY_FASTEST 最快的采样速率
            }
        }
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Also drops the listener, so no shake is reported after stop even if sensor events are still
     * queued.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
            accelerometer = null;
        }
        listener = null;
    }

    public interface ShakeListener {
        void onShake();
    }
}
