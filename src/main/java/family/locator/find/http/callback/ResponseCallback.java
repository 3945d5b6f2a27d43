package family.locator.find.http.callback;

import com.yanzhenjie.nohttp.rest.Response;

/**
 * Two separate callbacks: one for a plain message, one for a status code with its string response.
 */
public interface ResponseCallback {
    void onMessage(String message);

    void onResponse(int code, Response<String> response);
}
