/*
 * Builds a signed POST that asks for the history records of uid after lastTimestamp, answered by
 * GetLoveResponse. The constructor copies the Builder values and adds UID, TIMESTAMP and RANDKEY
 * headers. It then adds the uid, last_timestamp and md5 form fields to the inherited request.
 * toString shows both values.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 获取Love历史记录
 */
public class GetLoveHistoryRequest extends HttpTask<GetLoveResponse> {
    private String uid = "";
    /**
     * Stays 0.0 when setLastTimestamp is never called, and is sent as a double form value.
     */
    private double lastTimestamp;


    private GetLoveHistoryRequest(Builder builder) {
        super("https://api.example/api/v1/GetLoveHistory", RequestMethod.POST);
        this.uid = builder.uid;
        this.lastTimestamp= builder.lastTimestamp;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);


        request.add("uid", this.uid);
        request.add("last_timestamp", lastTimestamp);
        // The body digest covers only uid and the key, so last_timestamp is outside md5. For uid
        // "u1" the input is "u1" followed by the key.
        String md5 = HttpSettings.md5((this.uid + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }

    @Override public String toString() {
        return "NetGetLoveRequest{" +
                ";" +
                " uid = " + uid +
                "; last_timestamp = " + lastTimestamp +
                "}";
    }

    public static class Builder {
        private String uid = "";
        private double lastTimestamp ;
        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setLastTimestamp(double lastTimestamp) {
            this.lastTimestamp = lastTimestamp;
            return this;
        }
        public GetLoveHistoryRequest build() {
            return new GetLoveHistoryRequest(this);
        }
    }
}
