/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.rest.Response: NoHttp 1.1.x is not served by any
 * registry reachable here. The status code and parsed body of one request.
 */
package com.yanzhenjie.nohttp.rest;

public class Response<T> {

    private final int responseCode;
    private final T result;

    Response(int responseCode, T result) {
        this.responseCode = responseCode;
        this.result = result;
    }

    public int responseCode() {
        return responseCode;
    }

    public T get() {
        return result;
    }
}
