/*
 * Builds a signed POST that submits a group invite code for uid, answered by
 * InputInvitationCodeResponse. The Builder holds uid and inviteCode, both defaulting to empty
 * strings. build() runs the constructor, which adds UID, TIMESTAMP and RANDKEY headers and the
 * uid, invite_code and md5 form fields to the inherited request.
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
 * 输入圈子邀请码
 */
public class InputCodeRequest extends HttpTask<InputInvitationCodeResponse> {
    private String uid = "";
    private String inviteCode = "";

    private InputCodeRequest(Builder builder) {
        super("https://api.example/api/v1/android/InputCode", RequestMethod.POST);
        this.uid = builder.uid;
        this.inviteCode = builder.inviteCode;
        // The time is read once and reused, so the TIMESTAMP header and the value hashed into
        // RANDKEY are identical.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);

        request.add("uid", this.uid);
        request.add("invite_code", this.inviteCode);
        // md5 hashes uid, then inviteCode, then the key. uid "u1" with code "ABC" hashes "u1ABC"
        // followed by the key.
        String md5 = HttpSettings.md5((this.uid + this.inviteCode + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }

    @Override public String toString() {
        return "NetInputCircleInvitationCodeRequest{" +
                ";" +
                " uid = " + uid +
                "; invite_code = " + inviteCode +
                "}";
    }

    public static class Builder {
        private String uid = "";
        private String inviteCode = "";

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
            return this;
        }

        public InputCodeRequest build() {
            return new InputCodeRequest(this);
        }
    }
}
