/*
 * Builds a signed POST request to the GetGroupUsersInfo endpoint for a user id and a group id,
 * with the reply handled by GetCircleMembersResponse. As with the other request builders here, the
 * Builder collects the values and the constructor computes everything once: a timestamp header, a
 * RANDKEY header that digests uid, the timestamp and the native cipher key, and an md5 form field.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GetCircleMembersRequest extends HttpTask<GetCircleMembersResponse> {
    private String uid = "";
    private String gid = "";

    private GetCircleMembersRequest(Builder builder) {
        super("https://api.locator.example/api/v1/android/GetGroupUsersInfo", RequestMethod.POST);
        uid = builder.uid;
        gid = builder.gid;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);//设置日期格式
        String timeStamp = df.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", randKey);
        request.add("uid", uid);
        request.add("gid", gid);
        // The form digest covers uid, then gid, then the key, but not the timestamp. Two requests
        // for the same pair therefore carry the same md5, while RANDKEY changes from one second to
        // the next.
        String md5Key = uid + gid + CipherUtils.getCipherKeyFromJNI();
        String md5 = HttpSettings.md5(md5Key.getBytes());
        request.add("md5", md5);
    }

    @Override
    public String toString() {
        return "NetGetCircleMembersRequest{" +
                "; uid = " + uid +
                "; gid = " + gid +
                '}';
    }

    public static class Builder {
        private String uid = "";
        private String gid = "";

        public GetCircleMembersRequest.Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public GetCircleMembersRequest.Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public GetCircleMembersRequest build() {
            return new GetCircleMembersRequest(this);
        }
    }
}
