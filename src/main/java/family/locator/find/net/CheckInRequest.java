/*
 * Builds a signed check-in POST carrying uid, gid and a location string, with the reply handled by
 * CheckInResponse. Builder setters chain, and build() calls the private constructor. The
 * constructor adds UID, TIMESTAMP and RANDKEY headers and the form fields to the inherited
 * request. toString lists the three values for logging.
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
 * 签到
 */
public class CheckInRequest extends HttpTask<CheckInResponse> {
    private String uid = "";
    private String gid = "";
    private String location = "";
    private CheckInRequest(Builder builder) {
        super("https://api.example/api/v1/android/Checkin", RequestMethod.POST);
        this.uid = builder.uid;
        this.gid = builder.gid;
        this.location = builder.location;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        // RANDKEY hashes uid, the formatted time and the cipher key in that order, tying the
        // header to the timestamp sent beside it.
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);

        request.add("uid", this.uid);
        request.add("gid", this.gid);
        request.add("location", this.location);
        // The body digest covers only uid and gid, so location is sent outside md5. For uid "u1"
        // and gid "g1" the input is "u1g1" followed by the cipher key.
        String md5 = HttpSettings.md5((this.uid + this.gid + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }

    @Override public String toString() {
        return "NetCheckInRequest{" +
                ";" +
                " uid = " + uid +
                "; gid = " + gid +
                "; location = " + location +
                "}";
    }

    public static class Builder {
        private String uid = "";
        private String gid = "";
        private String location ="";

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }
        public Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public CheckInRequest build() {
            return new CheckInRequest(this);
        }
    }
}
