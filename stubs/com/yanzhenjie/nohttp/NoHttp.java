/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.NoHttp: NoHttp 1.1.x is not served by any registry
 * reachable here. Keeps the configuration given to initialize and makes string requests and
 * request queues that do real HTTP over HttpURLConnection.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

import java.nio.charset.StandardCharsets;

public class NoHttp {

    private static InitializationConfig config;

    public static void initialize(InitializationConfig initializationConfig) {
        config = initializationConfig;
    }

    public static Context getContext() {
        return config.context;
    }

    public static int getConnectionTimeout() {
        return config.connectionTimeout;
    }

    public static int getReadTimeout() {
        return config.readTimeout;
    }

    public static int getRetry() {
        return config.retry;
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<String>(url, method) {
            @Override
            protected String parseResponse(byte[] body) {
                return new String(body, StandardCharsets.UTF_8);
            }
        };
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }
}
