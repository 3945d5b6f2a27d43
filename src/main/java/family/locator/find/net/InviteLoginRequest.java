/*
 * Builds a signed POST to the InviteLogin endpoint from uid, gid, invite code, receipt, username
 * and uuid, plus a fixed platform value, with InviteLoginResponse as its handler. The Builder
 * gathers the fields and build() calls the private constructor. The constructor adds UID,
 * TIMESTAMP, RANDKEY and Connection: close headers, then the seven body fields and an md5
 * signature. Fields left unset are sent as empty strings.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class InviteLoginRequest extends HttpTask<InviteLoginResponse> {
    private String uid = "";
    private String gid = "";
    private String inviteCode = "";
    private String receipt = "";
    private String username = "";
    private String uuid = "";
    /**
     * Has no Builder setter, so every request sends platform=Android.
     */
    private String platform = "Android";

    private InviteLoginRequest(Builder builder) {
        super("https://api.example/api/v1/InviteLogin", RequestMethod.POST);

        //require parameters
        this.uid = builder.uid;
        this.gid = builder.gid;
        this.inviteCode = builder.inviteCode;
        this.receipt = builder.receipt;
        this.username = builder.username;
        this.uuid = builder.uuid;

        // The timestamp is in yyyyMMddHHmmss form from the device clock and time zone; Locale.US
        // keeps the digits ASCII.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        // The header signature digests only uid, the timestamp and the JNI key; none of the other
        // fields enter it.
        String md5Value = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", md5Value);
        // Asks the server to close the connection after this exchange rather than keep it open for
        // reuse.
        request.addHeader("Connection", "close");
        request.add("uid", uid);
        request.add("gid", gid);
        request.add("invite_code", inviteCode);
        request.add("receipt", receipt);
        request.add("username", username);
        request.add("uuid", uuid);
        request.add("platform", platform);
        // The body signature joins uid, gid and inviteCode, then the key. Receipt, username, uuid
        // and platform are sent but are not part of this input, so changing them leaves the value
        // unchanged.
        md5Value = HttpSettings.md5((uid + gid + inviteCode + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5Value);
    }

    //构造者
    public static class Builder {

        //默认必须的参数
        private String uid = "";
        private String gid = "";
        private String inviteCode = "";
        private String receipt = "";
        private String username = "";
        private String uuid = "";

        /**
         * 构造方法
         */
        public Builder() {

        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        /**
         * The constructor copies every field, so setters called on the Builder after build() do
         * not affect a request that is already built.
         */
        public InviteLoginRequest build() {
            return new InviteLoginRequest(this);
        }

        public Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public Builder setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
            return this;
        }

        public Builder setReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }
    }
}
