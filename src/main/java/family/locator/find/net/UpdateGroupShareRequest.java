/*
 * Builds a signed POST that switches location sharing on or off for uid in group gid, answered by
 * ShareCircleLocationResponse. The flag defaults to true in the Builder. The constructor adds the
 * UID, TIMESTAMP and RANDKEY headers, then the uid, gid, group_share and md5 form fields, to the
 * inherited request. toString lists the three values.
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
 * 群组共享
 */
public class UpdateGroupShareRequest extends HttpTask<ShareCircleLocationResponse> {
    private String uid = "";
    private String gid = "";
    private boolean groupShare = true;

    private UpdateGroupShareRequest(Builder builder) {
        super("https://api.example/api/v1/android/UpdateGroupShare", RequestMethod.POST);
        this.uid = builder.uid;
        this.gid = builder.gid;
        this.groupShare = builder.groupShare;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        // RANDKEY hashes uid, time and key in that order; because the timestamp has second
        // precision, the value changes every second.
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);


        request.add("uid", this.uid);
        request.add("gid", this.gid);
        request.add("group_share", groupShare);
        // Unlike the battery-sharing request, the flag is part of the digest, appended as "true"
        // or "false". uid "u1" and gid "g1" with sharing off hash "u1g1false" followed by the key.
        String md5 = HttpSettings.md5((this.uid + this.gid + this.groupShare + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }

    @Override public String toString() {
        return "NetShareCircleLocationRequest{" +
                ";" +
                " uid = " + uid +
                "; gid = " + gid +
                "; group_share = " + groupShare +
                "}";
    }

    public static class Builder {
        private String uid = "";
        private String gid = "";
        private boolean groupShare = true;

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public Builder setGroupShare(boolean groupShare) {
            this.groupShare = groupShare;
            return this;
        }

        public UpdateGroupShareRequest build() {
            return new UpdateGroupShareRequest(this);
        }
    }
}
