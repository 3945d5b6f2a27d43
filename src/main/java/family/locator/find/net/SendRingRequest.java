/*
 * Builds a signed POST to the SendRing endpoint for a sender uid, a group gid and a receivers
 * string, with the reply handled by SendRingResponse. The Builder holds the inputs, and build()
 * runs the constructor. The constructor formats the current time, adds the UID, TIMESTAMP and
 * RANDKEY headers, then the form fields, and finally an md5 field.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SendRingRequest extends HttpTask<SendRingResponse> {
    private String uid = "";
    private String gid = "";
    private String receivers = "";

    private SendRingRequest(Builder builder) {
        super("https://api.locator.example/api/v1/SendRing", RequestMethod.POST);
        uid = builder.uid;
        gid = builder.gid;
        receivers = builder.receivers;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);//设置日期格式
        String timeStamp = df.format(Calendar.getInstance().getTime());
        // RANDKEY ties the uid to this build's timestamp, so it differs from one second to the
        // next, while the md5 field stays the same for equal inputs.
        String randKey = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", randKey);
        request.add("uid", uid);
        request.add("gid", gid);
        request.add("receivers", receivers);
        // The form digest is uid followed by gid and the native key; for example, uid "7" and gid
        // "12" hash "712" plus the key. Receivers is not part of the digest, so changing it leaves
        // md5 unchanged.
        String md5Key = uid + gid + CipherUtils.getCipherKeyFromJNI();
        String md5 = HttpSettings.md5(md5Key.getBytes());
        request.add("md5", md5);
    }

    @Override
    public String toString() {
        return "NetSendRingRequest{" +
                "; uid = " + uid +
                "; gid = " + gid +
                '}';
    }

    public static class Builder {
        private String uid = "";
        private String gid = "";
        private String receivers = "";

        public SendRingRequest.Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public SendRingRequest.Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public SendRingRequest.Builder setReceivers(String receivers) {
            this.receivers = receivers;
            return this;
        }

        public SendRingRequest build() {
            return new SendRingRequest(this);
        }
    }
}
