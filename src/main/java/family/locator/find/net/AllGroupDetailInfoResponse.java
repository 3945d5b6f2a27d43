/*
 * Forwards the answer to a request for all of a user's groups with their details to one
 * ResponseCallback. onSuccess logs the JSON and calls onMessage with it. onFailed logs the error
 * body and calls onResponse with the request code and response. The listener is optional, and
 * without it results are only logged.
 */
package family.locator.find.net;

import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.ResponseHandler;
import family.locator.find.util.Logger;

import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;

/**
 * 获取用户加入的所有圈圈 返回详细信息
 */
public class AllGroupDetailInfoResponse extends ResponseHandler {

    /**
     * Null until setListener runs, so any result that arrives earlier is logged and otherwise
     * dropped.
     */
    private ResponseCallback listener;

    @Override
    public void onSuccess(String json) throws JSONException {

        Logger.logDebug("NetAllGroupDetailInfoResponse" + " parseResponse json = " + json);
        if (listener != null) {
            listener.onMessage(json);
        }
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        Logger.logDebug("NetAllGroupDetailInfoResponse" + "  errorResponse" + " = " + (response != null ? response.get() : "unknow error"));
        if (listener != null) {
            listener.onResponse(what,response);
        }
    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }
}
