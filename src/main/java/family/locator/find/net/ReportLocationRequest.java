/*
 * Builds a signed POST to the v2 ReportLocation endpoint that carries a position report: ids, a
 * receipt, a location string, battery level, a charging flag, network status and location
 * permission status. ReportLocationBuilder starts every field at a default, and build() runs the
 * private constructor. The constructor copies the values, adds the UID, TIMESTAMP and RANDKEY
 * headers and nine form fields, and then appends an md5 signature. Results are typed for
 * ReportLocationResponse.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReportLocationRequest extends HttpTask<ReportLocationResponse> {

    /**
     * Copies kept for toString. The location permission status is not stored here, so it is sent
     * but never printed.
     */
    private String uid = "";
    private String gid = "";
    private String uuid = "";
    private String receipt = "";
    private String location = "";
    /**
     * This initial 100 is always overwritten by the builder's value. The builder's own default of
     * 100 is what a request gets when setBattery is not called.
     */
    private int battery = 100;
    private String networkStatus = "";
    private int isCharging = 0;

    private ReportLocationRequest(ReportLocationBuilder builder) {
        super("https://api.tracker.example/api/v2/android/ReportLocation", RequestMethod.POST);
        uid = builder.uid;
        gid = builder.gid;
        uuid = builder.uuid;
        receipt = builder.receipt;
        location = builder.location;
        battery = builder.battery;
        isCharging = builder.isCharging;
        networkStatus = builder.networkStatus;
        // Held only in a local variable. It goes to the location_auth_status field and nowhere
        // else.
        String locationAuthStatus = builder.locationAuthStatus;

        // Taken once and shared by the TIMESTAMP header and the RANDKEY hash. Locale.US keeps the
        // 14 digits ASCII regardless of device locale.
        String timestr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        String cipherkey = CipherUtils.getCipherKeyFromJNI();
        String randkey = HttpSettings.md5((uid + timestr + cipherkey).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timestr);
        request.addHeader("RANDKEY", randkey);
        request.add("uid", uid);
        request.add("gid", gid);
        request.add("uuid", uuid);
        request.add("receipt", receipt);
        request.add("location", location);
        // battery and is_charging are added as ints. is_charging is a numeric flag that stays 0
        // unless set.
        request.add("battery", battery);
        request.add("is_charging", isCharging);
        request.add("network_status", networkStatus);
        request.add("location_auth_status", locationAuthStatus);

        // Signature over the parameters and the native cipher key
        String md5 = HttpSettings.md5((uid + gid + uuid + receipt + CipherUtils.getCipherKeyFromJNI()).getBytes());
        // The hash covers only uid, gid, uuid and receipt plus the key. location, battery,
        // charging, network status and permission status are sent but are not part of it. Example:
        // u1, g2, d3 and r4 hash "u1g2d3r4" followed by the key.
        request.add("md5", md5);
    }


    @Override
    public String toString() {
        return "NetReportLocationRequest{" +
                "; uid = " + uid +
                "; gid = " + gid +
                "; uuid = " + uuid +
                "; battery = " + battery +
                "; network_status = " + networkStatus +
                "; is_charging = " + isCharging +
                "; receipt = " + receipt +
                "; location = " + location +
                "}";
    }

    public static class ReportLocationBuilder {
        private String uid = "";
        private String gid = "";
        private String uuid = "";
        private String receipt = "";
        private String location = "";
        /**
         * With neither setter called, the report says battery 100 and is_charging 0.
         */
        private int battery = 100;
        private int isCharging = 0;
        private String networkStatus = "";
        private String locationAuthStatus = "";

        public ReportLocationBuilder() {
        }

        public ReportLocationBuilder setBattery(int battery) {
            this.battery = battery;
            return this;
        }

        public ReportLocationBuilder setIsCharging(int isCharging) {
            this.isCharging = isCharging;
            return this;
        }


        public ReportLocationBuilder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public ReportLocationRequest build() {
            return new ReportLocationRequest(this);
        }

        public ReportLocationBuilder setLocation(String location) {
            this.location = location;
            return this;
        }

        public ReportLocationBuilder setLocationAuthStatus(String locationAuthStatus) {
            this.locationAuthStatus = locationAuthStatus;
            return this;
        }

        public ReportLocationBuilder setNetworkStatus(String networkStatus) {
            this.networkStatus = networkStatus;
            return this;
        }

        public ReportLocationBuilder setReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        public ReportLocationBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public ReportLocationBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }
    }
}
