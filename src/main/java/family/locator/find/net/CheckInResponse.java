/*
 * Relays a request's result, unparsed, to a single ResponseCallback. onFailed passes the what code
 * and the Response to onResponse, and onSuccess passes the body string to onMessage. Each logs
 * before forwarding, and nothing is forwarded while no listener is set.
 */
package family.locator.find.net;

import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.util.Logger;

import org.json.JSONException;

public class CheckInResponse extends ResponseHandler {
    private ResponseCallback listener;

    @Override
    public void onFailed(int what, Response<String> response) {
        // When response is null the log reads "unknow error", yet the null still reaches
        // listener.onResponse.
        Logger.logDebug("NetCheckInResponse  errorResponse = " + (response == null ? "unknow error" : response.get()));
        if (listener != null) {
            listener.onResponse(what, response);
        }
    }

    @Override
    public void onSuccess(String response) throws JSONException {
        // The body is logged and forwarded as text; nothing in this method parses JSON itself.
        Logger.logDebug("NetCheckInResponse parseResponse json = " + response);
        if (listener != null) {
            listener.onMessage(response);
        }
    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }
}
