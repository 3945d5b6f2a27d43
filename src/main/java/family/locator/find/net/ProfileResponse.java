/*
 * Logs each request outcome and relays it to the ResponseCallback set through setListener.
 * Failures reach onResponse with the what code and error response, success JSON reaches onMessage,
 * and nothing is relayed if no listener is set.
 */
package family.locator.find.net;

import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.util.Logger;

import org.json.JSONException;

public class ProfileResponse extends ResponseHandler {

    private ResponseCallback listener;

    @Override
    public void onFailed(int what, Response<String> errorResponse) {
        // Guards only the log against a null errorResponse. The listener call passes it through
        // unchanged.
        Logger.logDebug("NetProfileResponse  errorResponse = " + (errorResponse != null ? errorResponse.get():"unknow error"));

        if (listener != null) {
            listener.onResponse(what, errorResponse);
        }
    }

    @Override
    public void onSuccess(String json) throws JSONException {
        Logger.logDebug("NetProfileResponse parseResponse json = " + json);
        if (listener != null) {
            listener.onMessage(json);
        }

    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }
}
