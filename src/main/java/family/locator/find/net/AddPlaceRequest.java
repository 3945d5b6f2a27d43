/*
 * Builds a signed POST to the DeleteDestination endpoint that carries uid, gid and region_id, and
 * types its results for DeletePlaceResponse. AddPlaceBuilder collects the three values. Its
 * build() passes the builder to the private constructor, which writes every header and form field
 * at once, so all setters must run before build(). The builder is kept only so that toString can
 * print it.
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

public class AddPlaceRequest extends HttpTask<DeletePlaceResponse> {

    /**
     * Read again only by toString. The constructor copies the values out once, so later setter
     * calls on this builder change the printed text but not the request.
     */
    private final AddPlaceBuilder builder;

    private AddPlaceRequest(AddPlaceBuilder builder) {
        super("https://api.tracker.example/api/v1/android/DeleteDestination", RequestMethod.POST);
        this.builder = builder;
        String uid = builder.uid;
        String gid = builder.gid;
        String region_id = builder.regionId;


        // One timestamp feeds both the TIMESTAMP header and the RANDKEY hash. Locale.US keeps its
        // 14 digits (year down to seconds) ASCII on any device locale.
        String timestr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        String cipherkey = CipherUtils.getCipherKeyFromJNI();
        String randkey = HttpSettings.md5((uid + timestr + cipherkey).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timestr);
        request.addHeader("RANDKEY", randkey);
        request.add("uid", uid);
        request.add("gid", gid);
        request.add("region_id", region_id);

        // Signature over the parameters and the native cipher key
        String md5 = HttpSettings.md5((uid + region_id + CipherUtils.getCipherKeyFromJNI()).getBytes());
        request.add("md5", md5);
    }


    @Override
    public String toString() {
        // Gson leaves null fields out by default, so a builder field that was never set does not
        // appear in this text.
        return "NetAddPlaceRequest:" + new Gson().toJson(builder);
    }

    public static class AddPlaceBuilder {
        /**
         * Unlike the other builders, these fields start as null. String concatenation turns an
         * unset one into the text "null" inside both hashes.
         */
        private String uid;
        private String gid;
        private String regionId;


        public AddPlaceRequest build() {
            return new AddPlaceRequest(this);
        }

        public AddPlaceBuilder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public AddPlaceBuilder setRegionId(String regionId) {
            this.regionId = regionId;
            return this;
        }

        public AddPlaceBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
