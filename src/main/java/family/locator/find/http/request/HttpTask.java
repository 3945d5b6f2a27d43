/*
 * Wraps one NoHttp string request and passes its outcome to a ResponseHandler. The constructor
 * builds the request and adds a platform header. setCancelSign lets callers cancel it later
 * through HttpManager.cancel, and execute hands it to the shared queue. For every outcome the
 * handler first gets the response code, then onFinish and onResponse, then onSuccess or onFailed.
 */
package family.locator.find.http.request;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;

public class HttpTask<T extends ResponseHandler> {

    /**
     * The request is built once in the constructor, so any headers or cancel sign must be set
     * before execute is called.
     */
    protected Request<String> request;

    public HttpTask(String url, RequestMethod method) {
        request = NoHttp.createStringRequest(url, method);
        request.addHeader("platform", "Android");
    }

    public void setCancelSign(Object sign) {
        request.setCancelSign(sign);
    }

    public void execute(final int what, final T responseHandler) {
        HttpManager.getInstance().addRequest(what, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onFinish(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                responseHandler.setResponseCode(response.responseCode());
                responseHandler.onFinish(what);
                responseHandler.onResponse(response);

                // Only HTTP 200 counts as success. Any other code, for example 404, falls through
                // to onFailed with that code already set on the handler.
                if (response.responseCode() == 200) {
                    try {
                        String data = response.get();
                        responseHandler.onSuccess(data);
                        return;
                    } catch (JSONException e) {
                        // A JSONException thrown by the handler's own onSuccess becomes code -101,
                        // and onFailed is then called on the same handler after onSuccess.
                        responseHandler.setResponseCode(-101);
                    }
                }
                responseHandler.onFailed(what, response);
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Failures reported by NoHttp itself get code -100, which lets a handler tell them
                // apart from HTTP codes and from -101.
                responseHandler.setResponseCode(-100);
                responseHandler.onFinish(what);
                responseHandler.onResponse(response);
                responseHandler.onFailed(what, response);
            }
        });
    }
}
