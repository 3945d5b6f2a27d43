/*
 * Builds a signed POST to the UpdateGroupBatterNotify endpoint that sets whether battery notices
 * are shared for uid in group gid, with the reply handled by ShareBatteryStatusResponse. The
 * constructor fixes the timestamp and adds the three auth headers. It then adds uid, gid, the
 * boolean flag and an md5 form field.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShareBatteryStatusRequest extends HttpTask<ShareBatteryStatusResponse> {
    private String uid = "";
    private String gid = "";
    /**
     * The flag defaults to true in both the class and the Builder, so a request built without
     * setGroupBatteryNotify sends true.
     */
    private boolean groupBatteryNotify = true;

    private ShareBatteryStatusRequest(Builder builder) {
        super("https://api.locator.example/api/v1/UpdateGroupBatterNotify", RequestMethod.POST);
        uid = builder.uid;
        gid = builder.gid;
        groupBatteryNotify = builder.groupBatteryNotify;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);//设置日期格式
        String timeStamp = df.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", randKey);
        request.add("uid", uid);
        request.add("gid", gid);
        request.add("group_battery_notify", groupBatteryNotify);
        // Only uid, gid and the key are signed; the flag is not. Switching it on or off therefore
        // produces the same md5 for the same pair.
        String md5Key = uid + gid + CipherUtils.getCipherKeyFromJNI();
        String md5 = HttpSettings.md5(md5Key.getBytes());
        request.add("md5", md5);
    }

    @Override
    public String toString() {
        return "NetShareBatteryStatueRequest{" +
                "; uid = " + uid +
                "; gid = " + gid +
                "; group_battery_notify = " + groupBatteryNotify +
                '}';
    }

    public static class Builder {
        private String uid = "";
        private String gid = "";
        private boolean groupBatteryNotify = true;

        public ShareBatteryStatusRequest.Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public ShareBatteryStatusRequest.Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public ShareBatteryStatusRequest.Builder setGroupBatteryNotify(boolean groupBatteryNotify) {
            this.groupBatteryNotify = groupBatteryNotify;
            return this;
        }

        public ShareBatteryStatusRequest build() {
            return new ShareBatteryStatusRequest(this);
        }
    }
}
