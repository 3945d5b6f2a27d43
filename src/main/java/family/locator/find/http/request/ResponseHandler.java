/*
 * Callbacks that HttpTask calls for one request. onFinish, onResponse and setResponseCode do
 * nothing unless overridden, while onFailed and onSuccess must be implemented.
 */
package family.locator.find.http.request;

import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;

public abstract class ResponseHandler {

    public void onFinish(int requestCode) {
    }

    public void onResponse(Response<String> response) {
    }

    public void setResponseCode(int code) {
    }

    public abstract void onFailed(int what, Response<String> response);

    public abstract void onSuccess(String response) throws JSONException;

}
