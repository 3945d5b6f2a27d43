/*
 * Builds a signed POST to the GetAllDestination endpoint for one user id, with
 * AllPlaceInfoResponse as the HttpTask handler type. Builder collects the uid and build() runs the
 * private constructor. The constructor does all the work at once: it stamps the current time, adds
 * UID, TIMESTAMP and RANDKEY headers, then adds uid and an md5 signature to the body.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AllDestinationRequest extends HttpTask<AllPlaceInfoResponse> {
    /**
     * Starts as "" and is overwritten from the Builder; kept so toString can report it.
     */
    private String uid = "";

    private AllDestinationRequest(Builder builder) {
        super("https://api.example/api/v1/android/GetAllDestination", RequestMethod.POST);

        //require parameters
        this.uid = builder.uid;

        // Gives 14 digits of local time in the device's default time zone, and Locale.US keeps
        // them ASCII whatever the device language. The header therefore holds the time of
        // construction.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        // Header signature: the digest of uid, timestamp and the JNI key joined in that order,
        // with getBytes using the platform default charset.
        String md5Value = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", md5Value);
        request.add("uid", uid);
        // The body signature reuses the variable but leaves out the timestamp, so it depends only
        // on uid and the key and is the same for every request with that uid.
        md5Value = HttpSettings.md5((uid + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5Value);
    }

    @Override
    public String toString() {
        return "NetAllPlaceInfoRequest{" +
                "; uid = " + this.uid +
                "}";
    }

    //构造者模式
    public static class Builder {

        //默认必须的参数
        private String uid = "";

        /**
         * 构造方法
         */
        public Builder() {

        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public AllDestinationRequest build() {
            return new AllDestinationRequest(this);
        }
    }
}
