/*
 * Builds a signed POST to the ReportTrack endpoint with a uid and a set of track readings: a
 * location, last and current location strings, two distances, a time value and a try count.
 * Results are answered through ReportHistoryTrackResponse. ReportTrackBuilder holds the values,
 * and build() runs the private constructor. The constructor reads them into locals, adds the UID,
 * TIMESTAMP and RANDKEY headers and eight form fields, and then adds the md5. No builder value is
 * stored on the request itself.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReportTrackRequest extends HttpTask<ReportHistoryTrackResponse> {

    private ReportTrackRequest(ReportTrackBuilder builder) {
        super("https://api.tracker.example/api/v1/android/ReportTrack", RequestMethod.POST);
        String uid = builder.uid;
        String location = builder.location;
        String lastLocation = builder.lastLocation;
        String currentLocation = builder.currentLocation;
        // The builder leaves unset numeric fields at 0, so a distance, time or try count that was
        // never set is sent as 0.
        double distance1 = builder.distance1;
        double distance2 = builder.distance2;
        long time = builder.time;
        int tryTimes = builder.tryTimes;


        // Formatted in the device's default time zone through Calendar.getInstance(). Locale.US
        // keeps the digits ASCII.
        String timestr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        String cipherkey = CipherUtils.getCipherKeyFromJNI();
        String randkey = HttpSettings.md5((uid + timestr + cipherkey).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timestr);
        request.addHeader("RANDKEY", randkey);
        request.add("uid", uid);
        request.add("location", location);
        request.add("last_location", lastLocation);
        request.add("current_location", currentLocation);
        // The distances go as doubles and time as a long, each through its own typed add overload.
        request.add("distance1", distance1);
        request.add("distance2", distance2);
        request.add("time", time);
        request.add("try_times", tryTimes);


        // Signature over the uid and the native cipher key
        String md5 = HttpSettings.md5((uid + CipherUtils.getCipherKeyFromJNI()).getBytes());
        // Unlike the other requests here, only uid and the key enter this hash. None of the track
        // values is covered, so they can change without changing md5.
        request.add("md5", md5);
    }


    @Override
    public String toString() {
        // The class declares no fields of its own, so Gson can emit only fields inherited from
        // HttpTask. The builder values live in constructor locals and never appear here.
        return new Gson().toJson(this);
    }

    public static class ReportTrackBuilder {
        private String uid = "";
        private String location = "";
        private String currentLocation = "";
        private String lastLocation = "";
        private double distance1;
        private double distance2;
        private long time;
        private int tryTimes;

        public ReportTrackBuilder() {
        }

        public ReportTrackBuilder setDistance1(double distance1) {
            this.distance1 = distance1;
            return this;
        }

        public ReportTrackBuilder setDistance2(double distance2) {
            this.distance2 = distance2;
            return this;
        }

        public ReportTrackBuilder setLastLocation(String lastLocation) {
            this.lastLocation = lastLocation;
            return this;
        }

        public ReportTrackRequest build() {
            return new ReportTrackRequest(this);
        }

        public ReportTrackBuilder setCurrentLocation(String currentLocation) {
            this.currentLocation = currentLocation;
            return this;
        }

        public ReportTrackBuilder setLocation(String location) {
            this.location = location;
            return this;
        }

        public ReportTrackBuilder setTime(long time) {
            this.time = time;
            return this;
        }

        public ReportTrackBuilder setTryTimes(int tryTimes) {
            this.tryTimes = tryTimes;
            return this;
        }

        public ReportTrackBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
