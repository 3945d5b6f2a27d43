/*
 * Builds a signed POST to the BindDeviceToken endpoint that pairs a uid with a device_token,
 * answered through DeviceTokenResponse. The builder's build() runs the private constructor. The
 * constructor stamps the request with a time header, adds a RANDKEY hash of uid, time and the
 * native cipher key, adds the two form fields, and finally adds an md5 of uid and token plus the
 * key.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DeviceTokenRequest extends HttpTask<DeviceTokenResponse> {

    private String uid = "";
    private String deviceToken = "";

    private DeviceTokenRequest(DeviceTokenBuilder builder) {
        super("https://api.tracker.example/api/v1/android/BindDeviceToken", RequestMethod.POST);
        uid = builder.uid;
        deviceToken = builder.deviceToken;

        // Formatted in the device's default time zone. Locale.US keeps the digits ASCII, and the
        // same text is used in the TIMESTAMP header and in RANDKEY.
        String timestr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        String cipherkey = CipherUtils.getCipherKeyFromJNI();
        String randkey = HttpSettings.md5((uid + timestr + cipherkey).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timestr);
        request.addHeader("RANDKEY", randkey);
        request.add("uid", uid);
        request.add("device_token", deviceToken);

        // Signature over the parameters and the native cipher key
        String md5 = HttpSettings.md5((uid + deviceToken + CipherUtils.getCipherKeyFromJNI()).getBytes());
        // Example: uid "u1" and token "t9" hash the text "u1t9" followed by the key. Both default
        // to empty strings, so an unset token leaves the hash input as uid plus key.
        request.add("md5", md5);
    }

    @Override
    public String toString() {
        // The token is printed under the label user_name.
        return "NetDeviceTokenRequest{" +
                "; uid = " + uid +
                "; user_name = " + deviceToken +
                "}";
    }

    public static class DeviceTokenBuilder {
        private String uid = "";
        private String deviceToken = "";

        public DeviceTokenRequest build() {
            return new DeviceTokenRequest(this);
        }

        public DeviceTokenBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public DeviceTokenBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
