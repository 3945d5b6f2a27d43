/*
 * Keeps one shared NoHttp request queue behind a lazily created singleton and sets up the NoHttp
 * library itself. initialize sets NoHttp's global timeouts and retry count, so it belongs before
 * the first request is sent. getInstance builds the queue on first use, addRequest puts a request
 * on it with its number and listener, and cancel removes requests that carry a given sign.
 */
package family.locator.find.http.request;

import android.content.Context;
import android.util.Log;

import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class HttpManager {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile HttpManager instance;
    private RequestQueue requestQueue;

    private HttpManager() {
        // Up to 10 requests from this queue run at the same time.
        requestQueue = NoHttp.newRequestQueue(10);
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    public static void initialize(Context context) {
        try {
            InitializationConfig.Builder builder = InitializationConfig.newBuilder(context);
            // 30 * 1000 = 30000 ms, a 30 second connect timeout; the read timeout below has the
            // same value.
            builder.connectionTimeout(30 * 1000);
            builder.readTimeout(30 * 1000);
            builder.retry(3);

            NoHttp.initialize(builder.build());
            Logger.setDebug(false);
            Logger.setTag("CommonHttpManager");
        } catch (Exception e) {
            Log.e("CommonHttpManager", e.toString());
        }
    }

    protected <T> void addRequest(int what, Request<T> request, OnResponseListener listener) {
        requestQueue.add(what, request, listener);
    }

    public void cancel(Object sign) {
        if (requestQueue != null) {
            requestQueue.cancelBySign(sign);
        }
    }
}
