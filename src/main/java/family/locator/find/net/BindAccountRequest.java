/*
 * Builds a signed POST that binds the account in uid to bindUid together with avatar, source, mail
 * and number fields, with the reply handled by BindAccountResponse. The Builder collects values,
 * and build() runs the private constructor. That constructor copies the values and fills the
 * request inherited from HttpTask with headers and form fields. Two MD5 digests are made: RANDKEY
 * from uid, the current time and the CipherUtils key, and md5 from all six fields plus that key.
 * Everything is fixed at construction, so later Builder changes do not touch a built request.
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
 * 绑定后台账号(登录)
 */
public class BindAccountRequest extends HttpTask<BindAccountResponse> {
    /**
     * Unset Builder values arrive here as empty strings, so they add nothing to the digests; a
     * setter given null would add the text "null" instead.
     */
    private String uid = "";
    private String bindUid = "";
    private String avatarUrl = "";
    private String userSource = "";
    private String userMail = "";
    private String userNum = "";

    private BindAccountRequest(Builder builder) {
        super("https://api.example/api/v1/BindAccount", RequestMethod.POST);
        this.uid = builder.uid;
        this.bindUid = builder.bindUid;
        this.avatarUrl = builder.avatarUrl;
        this.userSource = builder.userSource;
        this.userMail = builder.userMail;
        this.userNum = builder.userNum;

        // Locale.US keeps the fourteen-digit timestamp in ASCII digits on any device, and the one
        // string feeds both the TIMESTAMP header and the RANDKEY input.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);

        request.addHeader("Connection", "close");
        request.add("uid", this.uid);
        request.add("bindUid", this.bindUid);
        request.add("avatar_url", this.avatarUrl);
        request.add("user_source", this.userSource);
        request.add("user_mail", this.userMail);
        request.add("user_num", this.userNum);
        // Concatenation order is uid, bindUid, avatarUrl, userSource, userMail, userNum, then the
        // key. For example, uid "a" and bindUid "b" with the rest empty hash "ab" followed by the
        // key.
        String md5 = HttpSettings.md5((this.uid + this.bindUid + this.avatarUrl + this.userSource + this.userMail + this.userNum + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }

    public static class Builder {
        private String uid = "";
        private String bindUid = "";
        private String avatarUrl = "";
        private String userSource = "";
        private String userMail = "";
        private String userNum = "";

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setBindUid(String bindUid) {
            this.bindUid = bindUid;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setUserSource(String userSource) {
            this.userSource = userSource;
            return this;
        }

        public Builder setUserMail(String userMail) {
            this.userMail = userMail;
            return this;
        }

        public Builder setUserNum(String userNum) {
            this.userNum = userNum;
            return this;
        }

        public BindAccountRequest build() {
            return new BindAccountRequest(this);
        }
    }
}
