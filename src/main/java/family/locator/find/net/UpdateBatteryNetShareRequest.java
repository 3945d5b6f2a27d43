/*
 * Builds a signed POST that switches battery and network status sharing on or off for uid in group
 * gid, answered by ShareNetworkStatusResponse. The Builder sets the flag to true by default, so a
 * request built without setGroupBatteryNetworkShare turns sharing on. The constructor adds UID,
 * TIMESTAMP and RANDKEY headers. It then adds the uid, gid, group_battery_network_share and md5
 * form fields to the inherited request.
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
 * 电量/网络状态共享
 */
public class UpdateBatteryNetShareRequest extends HttpTask<ShareNetworkStatusResponse> {
    private String uid = "";
    private String gid = "";
    private boolean groupBatteryNetworkShare = true;

    private UpdateBatteryNetShareRequest(Builder builder) {
        super("https://api.example/api/v1/UpdateBatteryNetShare", RequestMethod.POST);
        this.uid = builder.uid;
        this.gid = builder.gid;
        this.groupBatteryNetworkShare = builder.groupBatteryNetworkShare;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        // RANDKEY is the MD5 of uid, the time string and the key, so it changes whenever the
        // second-precision timestamp does.
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);


        request.add("uid", this.uid);
        request.add("gid", this.gid);
        // The boolean is added as a form value as it stands; its default is true.
        request.add("group_battery_network_share", this.groupBatteryNetworkShare);
        // md5 covers uid and gid only, not the flag. uid "u1" and gid "g1" hash "u1g1" plus the
        // key whether sharing is true or false.
        String md5 = HttpSettings.md5((this.uid + this.gid + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }

    @Override public String toString() {
        return "NetShareNetworkStatueRequest{" +
                ";" +
                " uid = " + uid +
                "; gid = " + gid +
                "; group_battery_network_share = " + groupBatteryNetworkShare +
                "}";
    }

    public static class Builder {
        private String uid = "";
        private String gid = "";
        private boolean groupBatteryNetworkShare = true;

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public Builder setGroupBatteryNetworkShare(boolean groupBatteryNetworkShare) {
            this.groupBatteryNetworkShare = groupBatteryNetworkShare;
            return this;
        }

        public UpdateBatteryNetShareRequest build() {
            return new UpdateBatteryNetShareRequest(this);
        }
    }
}
