/*
 * Builds a signed POST to the v2 Login endpoint from eight string fields: receipt, uid, username,
 * uuid, avatar URL, user source, mail and number. SignInResponse is its handler. The Builder
 * collects the fields through chained setters and build() calls the private constructor. The
 * constructor copies every field, adds UID, TIMESTAMP, RANDKEY and Connection: close headers, then
 * adds all eight as body fields plus an md5 over all of them.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SignInRequest extends HttpTask<SignInResponse> {

    /**
     * Each of the eight fields starts as "" and is overwritten from the Builder. A null passed to
     * a setter would enter the signature input as the text "null", because of Java string
     * concatenation.
     */
    private String receipt = "";
    private String uid = "";
    private String username = "";
    private String uuid = "";
    private String avatarUrl = "";
    private String userSource = "";
    private String userMail = "";
    private String userNum = "";

    private SignInRequest(Builder builder) {
        super("https://api.example/api/v2/android/Login", RequestMethod.POST);

        //必填参数
        this.receipt = builder.receipt;
        this.uid = builder.uid;
        this.username = builder.username;
        this.uuid = builder.uuid;
        this.avatarUrl = builder.avatarUrl;
        this.userSource = builder.userSource;
        this.userMail = builder.userMail;
        this.userNum = builder.userNum;

        // Current device time as yyyyMMddHHmmss. Locale.US keeps the digits ASCII, and
        // Calendar.getInstance uses the default time zone.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        // RANDKEY covers only uid, the timestamp and the JNI key; the other seven fields do not
        // enter it.
        String md5Value = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", md5Value);
        // Asks for the connection to be closed once this response is read.
        request.addHeader("Connection", "close");
        request.add("receipt", receipt);
        request.add("uid", uid);
        request.add("username", username);
        request.add("uuid", uuid);
        request.add("avatar_url", avatarUrl);
        request.add("user_source", userSource);
        request.add("user_mail", userMail);
        request.add("user_num", userNum);

        // The body signature takes all eight fields in the order receipt, uid, username, uuid,
        // avatarUrl, userSource, userMail, userNum, then the key, joined with no separators.
        // Reordering or adding a field changes the digest. Empty fields add nothing: with userMail
        // and userNum left as "", the input ends with userSource followed directly by the key.
        md5Value = HttpSettings.md5((receipt + uid + username + uuid + avatarUrl + userSource + userMail + userNum + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5Value);
    }

    /**
     * Lists every field under its body-field name, including the mail and number values.
     */
    @Override
    public String toString() {
        return "NetSignInRequest{" +
                "receipt=" + receipt +
                "; uid=" + uid +
                "; user_name=" + username +
                "; uuid=" + uuid +
                "; avatar_url=" + avatarUrl +
                "; user_source=" + userSource +
                "; user_mail=" + userMail +
                "; user_num=" + userNum +
                "}";
    }

    //构造者模式
    public static class Builder {

        //默认必须的参数
        private String receipt = "";
        private String uid = "";
        private String username = "";
        private String uuid = "";
        private String avatarUrl = "";
        private String userSource = "";
        private String userMail = "";
        private String userNum = "";

        /**
         * 构造方法
         */
        public Builder() {

        }

        /**
         * Setters may be called in any order, and each returns this for chaining; unset fields
         * stay "".
         */
        public Builder setReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setUserMail(String userMail) {
            this.userMail = userMail;
            return this;
        }

        public SignInRequest build() {
            return new SignInRequest(this);
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setUserNum(String userNum) {
            this.userNum = userNum;
            return this;
        }

        public Builder setUserSource(String userSource) {
            this.userSource = userSource;
            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }
    }
}
