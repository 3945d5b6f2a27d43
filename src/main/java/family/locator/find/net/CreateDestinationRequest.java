/*
 * Builds a signed POST that creates a place for a user within a group, given by latitude,
 * longitude, radius, name, address and type, with results going to AddPlaceResponse. Unlike the
 * other requests here, the values are not kept as fields. The constructor reads them from the
 * Builder into locals, fills headers and form fields of the inherited request, then drops them.
 * Builder fields have no defaults, so unset strings are null and unset doubles are 0.0.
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
 * 添加地点
 */
public class CreateDestinationRequest extends HttpTask<AddPlaceResponse> {

    private CreateDestinationRequest(Builder builder) {
        super("https://api.example/api/v1/android/CreateDestination", RequestMethod.POST);
        String uid = builder.uid;
        String gid = builder.gid;
        double regionLatitude = builder.regionLatitude;
        double regionLongitude = builder.regionLongitude;
        double regionRadius = builder.regionRadius;
        String regionName = builder.regionName;
        String regionAddress = builder.regionAddress;
        String regionType = builder.regionType;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = formatter.format(Calendar.getInstance().getTime());
        // If setUid was never called, uid is null and concatenation puts the text "null" into the
        // RANDKEY input.
        String randKey = HttpSettings.md5((uid + time + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", time);
        request.addHeader("RANDKEY", randKey);

        request.add("uid", uid);
        request.add("gid", gid);
        // Doubles enter the digest through Java's Double.toString, so latitude 31.5 contributes
        // "31.5" and an unset radius contributes "0.0"; md5 depends on that exact text form.
        request.add("region_latitude", regionLatitude);
        request.add("region_longitude", regionLongitude);
        request.add("region_radius", regionRadius);
        request.add("region_name", regionName);
        request.add("region_address", regionAddress);
        request.add("region_type", regionType);
        // region_type is not part of the signature
        String md5 = HttpSettings.md5((uid + gid + regionLatitude + regionLongitude + regionRadius + regionName + regionAddress + CipherUtils.getCipherKeyFromJNI()).getBytes());
        // md5 is added after every other form field. Its input is uid, gid, latitude, longitude,
        // radius, name and address, then the key; for example "u1" + "g1" + "31.5" + "121.0" +
        // "200.0" + name + address + key.
        request.add("md5", md5);
    }

    public static class Builder {
        /**
         * No defaults here, unlike the other builders. Every setter except setRegionType feeds
         * md5, so leaving one unset puts "null" or "0.0" into the digest input.
         */
        private String uid;
        private String gid;
        private double regionLatitude;
        private double regionLongitude;
        private double regionRadius;
        private String regionName;
        private String regionAddress;
        private String regionType;

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public Builder setRegionLatitude(double regionLatitude) {
            this.regionLatitude = regionLatitude;
            return this;
        }

        public Builder setRegionLongitude(double regionLongitude) {
            this.regionLongitude = regionLongitude;
            return this;
        }

        public Builder setRegionRadius(double regionRadius) {
            this.regionRadius = regionRadius;
            return this;
        }

        public Builder setRegionName(String regionName) {
            this.regionName = regionName;
            return this;
        }

        public Builder setRegionAddress(String regionAddress) {
            this.regionAddress = regionAddress;
            return this;
        }


        public Builder setRegionType(String regionType) {
            this.regionType = regionType;
            return this;
        }


        public CreateDestinationRequest build() {
            return new CreateDestinationRequest(this);
        }
    }
}
