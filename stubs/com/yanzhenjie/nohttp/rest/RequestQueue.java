/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.rest.RequestQueue: NoHttp 1.1.x is not served by any
 * registry reachable here. Runs requests on a fixed pool of threads, retrying a failed connection
 * as often as NoHttp was configured to, and delivers every callback on the main thread. A request
 * cancelled by its sign before its result is delivered gets no further callbacks.
 */
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Call<?>> unfinished = new ArrayList<>();

    public RequestQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        Call<T> call = new Call<>(what, request, listener);
        synchronized (unfinished) {
            unfinished.add(call);
        }
        executor.execute(call);
    }

    public void cancelBySign(Object sign) {
        synchronized (unfinished) {
            for (Call<?> call : unfinished) {
                if (sign == null ? call.request.getCancelSign() == null : sign.equals(call.request.getCancelSign())) {
                    call.canceled = true;
                }
            }
        }
    }

    private class Call<T> implements Runnable {

        private final int what;
        private final Request<T> request;
        private final OnResponseListener<T> listener;
        private volatile boolean canceled;

        Call(int what, Request<T> request, OnResponseListener<T> listener) {
            this.what = what;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            handler.post(() -> {
                if (!canceled) listener.onStart(what);
            });
            Response<T> response = null;
            for (int attempt = 0; attempt <= NoHttp.getRetry() && response == null && !canceled; attempt++) {
                try {
                    response = request.execute();
                } catch (IOException e) {
                    Logger.d(e.toString());
                }
            }
            final Response<T> result = response;
            handler.post(() -> {
                synchronized (unfinished) {
                    unfinished.remove(Call.this);
                }
                if (canceled) return;
                if (result != null) {
                    listener.onSucceed(what, result);
                } else {
                    listener.onFailed(what, new Response<T>(0, null));
                }
                listener.onFinish(what);
            });
        }
    }
}
