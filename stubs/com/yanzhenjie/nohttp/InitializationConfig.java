/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.InitializationConfig: NoHttp 1.1.x is not served by
 * any registry reachable here. Carries the context, timeouts and retry count into NoHttp.initialize.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;

/**
 * Keeps only the application context, the two timeouts (10000 each unless set; Request passes them
 * to HttpURLConnection as milliseconds) and a retry count.
 */
public class InitializationConfig {

    final Context context;
    final int connectionTimeout;
    final int readTimeout;
    final int retry;

    private InitializationConfig(Builder builder) {
        context = builder.context;
        connectionTimeout = builder.connectionTimeout;
        readTimeout = builder.readTimeout;
        retry = builder.retry;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private int connectionTimeout = 10000;
        private int readTimeout = 10000;
        private int retry;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder connectionTimeout(int timeout) {
            connectionTimeout = timeout;
            return this;
        }

        public Builder readTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        public Builder retry(int count) {
            retry = count;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
