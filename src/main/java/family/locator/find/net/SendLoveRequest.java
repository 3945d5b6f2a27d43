/*
 * Builds a signed POST to the SendLove endpoint from a sender uid, a group gid, a love level,
 * message text and a receivers string, with the reply handled by SendLoveResponse. Values flow
 * from the Builder into fields, and then into headers and form parameters, in one pass through the
 * constructor. Unlike the android-path requests in this package, this endpoint path has no android
 * segment, and the form digest covers more than the ids.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SendLoveRequest extends HttpTask<SendLoveResponse> {
    private String uid = "";
    private String gid = "";
    /**
     * The level starts at 40 in both the class and the Builder, so a request built without
     * setLoveLevel sends and signs 40.
     */
    private int loveLevel = 40;
    private String loveText = "";
    private String receivers = "";

    private SendLoveRequest(Builder builder) {
        super("https://api.locator.example/api/v1/SendLove", RequestMethod.POST);
        uid = builder.uid;
        gid = builder.gid;
        loveLevel = builder.loveLevel;
        loveText = builder.loveText;
        receivers = builder.receivers;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);//设置日期格式
        String timeStamp = df.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", randKey);
        request.add("uid", uid);
        request.add("gid", gid);
        request.add("love_level", loveLevel);
        request.add("love_text", loveText);
        request.add("receivers", receivers);
        // String concatenation turns the int level into decimal text, so uid "u1", gid "g2", level
        // 40 and text "hi" give "u1g240hi" before the key is appended. Receivers is sent but not
        // signed.
        String md5Key = uid + gid + loveLevel + loveText + CipherUtils.getCipherKeyFromJNI();
        String md5 = HttpSettings.md5(md5Key.getBytes());
        request.add("md5", md5);
    }

    @Override
    public String toString() {
        return "NetSendLoveRequest{" +
                "; uid = " + uid +
                "; gid = " + gid +
                '}';
    }

    public static class Builder {
        private String uid = "";
        private String gid = "";
        private int loveLevel = 40;
        private String loveText = "";
        private String receivers = "";

        public SendLoveRequest.Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public SendLoveRequest.Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public SendLoveRequest.Builder setLoveLevel(int loveLevel) {
            this.loveLevel = loveLevel;
            return this;
        }

        public SendLoveRequest.Builder setLoveText(String loveText) {
            this.loveText = loveText;
            return this;
        }

        public SendLoveRequest.Builder setReceivers(String receivers) {
            this.receivers = receivers;
            return this;
        }

        public SendLoveRequest build() {
            return new SendLoveRequest(this);
        }
    }
}
