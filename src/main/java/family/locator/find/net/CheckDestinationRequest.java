/*
 * Builds a signed POST request to the CheckDestination endpoint carrying a user id, a region id
 * and a type, with the reply handled by GeofencePushResponse. Callers fill a Builder and call
 * build(). The constructor computes every header and form value once, so the signature timestamp
 * is fixed when the request is built, not when it is sent. Two MD5 digests are made: RANDKEY in
 * the header, from uid, the timestamp and the native cipher key, and an md5 form field, from the
 * three form values and the same key.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CheckDestinationRequest extends HttpTask<GeofencePushResponse> {
    private String uid = "";
    private String regionId = "";
    private String type = "";

    private CheckDestinationRequest(Builder builder) {
        super("https://api.locator.example/api/v1/android/CheckDestination", RequestMethod.POST);
        uid = builder.uid;
        regionId = builder.regionId;
        type = builder.type;
        // The pattern gives fourteen digits running from year down to seconds, in the device's
        // default time zone; the same string is both sent and hashed into RANDKEY, so the two
        // always agree.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);//设置日期格式
        String timeStamp = df.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", randKey);
        request.add("uid", uid);
        request.add("region_id", regionId);
        request.add("type", type);
        // The values are concatenated with no separators in the order uid, regionId, type, then
        // the key, so reordering or adding a field here changes the digest.
        String md5Key = uid + regionId + type + CipherUtils.getCipherKeyFromJNI();
        String md5 = HttpSettings.md5(md5Key.getBytes());
        request.add("md5", md5);
    }

    @Override
    public String toString() {
        return "NetQuitCircleRequest{" +
                "; uid = " + uid +
                "; region_id = " + regionId +
                "; type = " + type +
                '}';
    }

    public static class Builder {
        /**
         * Builder values start as empty strings, so any setter left uncalled is sent and hashed as
         * empty text.
         */
        private String uid = "";
        private String regionId = "";
        private String type = "";

        public CheckDestinationRequest.Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public CheckDestinationRequest.Builder setRegionId(String regionId) {
            this.regionId = regionId;
            return this;
        }

        public CheckDestinationRequest.Builder setType(String type) {
            this.type = type;
            return this;
        }

        public CheckDestinationRequest build() {
            return new CheckDestinationRequest(this);
        }
    }
}
