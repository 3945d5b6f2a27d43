/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.rest.OnResponseListener: NoHttp 1.1.x is not served
 * by any registry reachable here. RequestQueue calls it on the main thread.
 */
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {

    void onStart(int what);

    /** Any answer from the server, whatever its status code. */
    void onSucceed(int what, Response<T> response);

    /** No answer: the connection or the transfer failed. */
    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
