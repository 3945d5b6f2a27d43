/*
 * Builds a signed POST that uploads a receipt string for uid, answered by AipResponse. The
 * constructor copies both Builder values and adds UID, TIMESTAMP and RANDKEY headers. It then adds
 * the uid, receipt and md5 form fields, where md5 hashes uid, receipt and the key in that order.
 * toString includes the receipt in full.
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
 * AIPRequest:aip上传
 */
public class IptRefreshRequest extends HttpTask<AipResponse> {
    private String uid = "";
    private String receipt = "";

    private IptRefreshRequest(Builder builder) {
        super("https://api.example/api/v2/android/IptRefresh", RequestMethod.POST);

        this.uid = builder.uid;
        this.receipt = builder.receipt;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        // RANDKEY hashes uid, the fourteen-digit time and the key, the same scheme the other
        // requests here use.
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);

        request.add("uid", this.uid);
        request.add("receipt", this.receipt);
        // An empty receipt still yields a digest, of uid followed directly by the key.
        String md5 = HttpSettings.md5((this.uid + this.receipt + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }

    @Override public String toString() {
        return "NetAIPRequest{" +
                ";" +
                " uid = " + uid +
                "; receipt = " + receipt +
                "}";
    }

    public static class Builder {
        private String uid = "";
        private String receipt = "";

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        public IptRefreshRequest build() {
            return new IptRefreshRequest(this);
        }
    }
}
