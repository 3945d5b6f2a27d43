/*
 * Builds a signed POST request to the GetTrack endpoint that asks for the track of location_uid on
 * behalf of uid, with the reply going to GetHistoryTrackResponse. The constructor stamps the
 * current time and adds the UID, TIMESTAMP and RANDKEY headers, then the form fields, then an md5
 * field.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GetTrackRequest extends HttpTask<GetHistoryTrackResponse> {
    private String uid = "";
    private String locationUid = "";
    private int time;


    private GetTrackRequest(Builder builder) {
        super("https://api.locator.example/api/v1/android/GetTrack", RequestMethod.POST);
        uid = builder.uid;
        locationUid = builder.locationUid;
        time = builder.time;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);//设置日期格式
        String timeStamp = df.format(Calendar.getInstance().getTime());
        String randKey = HttpSettings.md5((uid + timeStamp + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timeStamp);
        request.addHeader("RANDKEY", randKey);
        request.add("uid", uid);
        // Both ids are sent even when empty, because the Builder defaults make an unset
        // location_uid go out as an empty value.
        request.add("location_uid", locationUid);
        //time为0时不提交该参数
        if (time != 0) {
            request.add("time", time);
        }
        // The md5 covers only uid and locationUid plus the key. Because time is left out of this
        // digest and of RANDKEY, adding or dropping the time field leaves both signatures
        // unchanged.
        String md5Key = uid + locationUid + CipherUtils.getCipherKeyFromJNI();
        String md5 = HttpSettings.md5(md5Key.getBytes());
        request.add("md5", md5);
    }

    @Override
    public String toString() {
        return "NetGetCircleMembersRequest{" +
                "; uid = " + uid +
                "; location_uid = " + locationUid +
                "; time = " + time +
                '}';
    }

    public static class Builder {
        private String uid = "";
        private String locationUid = "";
        //没有设置方法，始终为0
        private int time;

        public GetTrackRequest.Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public GetTrackRequest.Builder setLocationUid(String locationUid) {
            this.locationUid = locationUid;
            return this;
        }

        public GetTrackRequest build() {
            return new GetTrackRequest(this);
        }
    }
}
