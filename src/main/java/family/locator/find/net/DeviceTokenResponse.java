/*
 * Forwards the outcome of DeviceTokenRequest to a single optional ResponseCallback, logging it
 * first. Success bodies go to onMessage unparsed, and failures go to onResponse.
 */
package family.locator.find.net;

import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.util.Logger;

import org.json.JSONException;

public class DeviceTokenResponse extends ResponseHandler {

    private ResponseCallback listener;

    @Override
    public void onFailed(int what, Response<String> errorResponse) {
        // errorResponse can be null. The log substitutes a placeholder, while the listener is
        // given the null as it is.
        Logger.logDebug("NetDeviceTokenResponse  errorResponse = " + (errorResponse != null ? errorResponse.get():"unknow error"));

        if (listener != null) {
            listener.onResponse(what, errorResponse);
        }
    }

    @Override
    public void onSuccess(String json) throws JSONException {
        Logger.logDebug("NetDeviceTokenResponse parseResponse json = " + json);
        if (listener != null) {
            listener.onMessage(json);
        }

    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }
}
