package family.locator.find.http.callback;

import com.yanzhenjie.nohttp.rest.Response;

/**
 * Two separate callbacks: one with the answer of a request that succeeded, one with the request's
 * what (its NoHttp request number) and the response of a request that failed.
 */
public interface ResponseCallback {
    void onMessage(String message);

    void onResponse(int what, Response<String> response);
}
