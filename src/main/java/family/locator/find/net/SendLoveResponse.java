/*
 * Passes the outcome of a SendLove request to a ResponseCallback. On failure it logs the error
 * body, or fixed fallback text if the response is null, then forwards the what code and the
 * response. On success it logs the raw JSON string and forwards it. Nothing is forwarded while no
 * listener is set.
 */
package family.locator.find.net;

import org.json.JSONException;

import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.util.Logger;

public class SendLoveResponse extends ResponseHandler {
    private ResponseCallback listener;

    @Override
    public void onFailed(int what, Response<String> errorResponse) {
        Logger.logDebug("NetSendLoveResponse "
                + " errorResponse = " + (errorResponse != null ? errorResponse.get() : "unknow error")
        );
        if (listener != null) {
            listener.onResponse(what, errorResponse);
        }
    }

    @Override
    public void onSuccess(String json) throws JSONException {
        Logger.logDebug("NetSendLoveResponse parseResponse json = " + json);
        if (listener != null) {
            listener.onMessage(json);
        }
    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }
}
