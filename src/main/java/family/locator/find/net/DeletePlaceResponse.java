/*
 * Receives the outcome of AddPlaceRequest, logs it, and hands it to the ResponseCallback set
 * through setListener, if there is one. Failures go to onResponse with the what code, and success
 * bodies go to onMessage as raw JSON text.
 */
package family.locator.find.net;

import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.util.Logger;

public class DeletePlaceResponse extends ResponseHandler {

    private ResponseCallback listener;

    @Override
    public void onFailed(int what, Response<String> errorResponse) {
        // A null errorResponse is logged with a placeholder text and still forwarded as null.
        Logger.logDebug("NetDeletePlaceResponse  errorResponse = " + (errorResponse != null ? errorResponse.get():"unknow error"));

        if (listener != null) {
            listener.onResponse(what, errorResponse);
        }
    }

    @Override
    public void onSuccess(String json) {
        Logger.logDebug("NetDeletePlaceResponse parseResponse json = " + json);
        if (listener != null) {
            listener.onMessage(json);
        }

    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }
}
