/*
 * Reverse-geocodes map coordinates into one address line on a shared background pool and posts the
 * result to the calling activity's UI thread. The submitted Runnable is returned as a handle for
 * cancelTask, and isIdle reports whether any lookup is running.
 */
package family.locator.find.util;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import family.locator.find.R;

public class AddressResolver {
    public interface AddressCallback {
        void onAddressResolved(String address);
    }

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static  volatile AddressResolver INSTANCE = null;
    private AddressResolver() {
    }

    /**
     * Because the queue is unbounded, the pool never grows past its five core threads; extra
     * requests wait in the queue.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 0L,TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());

    public static AddressResolver getInstance() {
        if (INSTANCE == null) {
            synchronized (AddressResolver.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AddressResolver();
                }
            }
        }
        return  INSTANCE;

    }

    public Runnable resolveAddress(Activity activity, LatLng latLng, AddressCallback callback) {
        Runnable taskRunnable = () -> {
            Geocoder geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
            List<Address> addressList;
            try {
                // Asks for at most one match, and the callback receives that match's first address
                // line.
                addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    String address = addressList.get(0).getAddressLine(0);
                    activity.runOnUiThread(() -> {
                        // An empty address line, an empty result and an IOException all report the
                        // app's unknown string instead.
                        callback.onAddressResolved(TextUtils.isEmpty(address) ? activity.getString(R.string.unknown) : address);
                    });
                } else {
                    activity.runOnUiThread(() -> {
                        callback.onAddressResolved(activity.getString(R.string.unknown));
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> {
                    callback.onAddressResolved(activity.getString(R.string.unknown));
                });

            }
        };
        executor.execute(taskRunnable);
        return taskRunnable;
    }

    public void cancelTask(Runnable runnable) {
        // Removal only succeeds while the task is still queued. A lookup that is already running
        // completes and still calls back.
        executor.remove(runnable);

    }

    public boolean isIdle() {
        // Counts running tasks only, so this can be true while lookups still wait in the queue.
        return executor.getActiveCount() == 0;
    }
}
