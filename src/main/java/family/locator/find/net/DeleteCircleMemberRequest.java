/*
 * Builds a signed POST to the DeleteGrouper endpoint with the caller's uid, the group gid and the
 * member to remove as del_uid, answered through DeleteCircleMemberResponse.
 * DeleteCircleMemberBuilder gathers the values. Its build() runs the constructor, which copies
 * them into fields, adds the UID, TIMESTAMP and RANDKEY headers and the three form fields, and
 * then appends an md5 signature. Everything is fixed at construction, so later builder changes do
 * not reach a built request.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DeleteCircleMemberRequest extends HttpTask<DeleteCircleMemberResponse> {

    /**
     * Copies of the builder values, read only by toString. Each starts as an empty string unless
     * its setter was called.
     */
    private String uid = "";
    private String gid = "";
    private String delUid = "";

    private DeleteCircleMemberRequest(DeleteCircleMemberBuilder builder) {
        super("https://api.tracker.example/api/v1/android/DeleteGrouper", RequestMethod.POST);
        uid = builder.uid;
        gid = builder.gid;
        delUid = builder.delUid;


        String timestr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        String cipherkey = CipherUtils.getCipherKeyFromJNI();
        // RANDKEY hashes uid, the timestamp and the native cipher key joined in that order.
        // String.getBytes() uses the platform default charset.
        String randkey = HttpSettings.md5((uid + timestr + cipherkey).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timestr);
        request.addHeader("RANDKEY", randkey);
        request.add("uid", uid);
        request.add("gid", gid);
        request.add("del_uid", delUid);

        // Signature over the parameters and the native cipher key
        String md5 = HttpSettings.md5((uid + gid + delUid + CipherUtils.getCipherKeyFromJNI()).getBytes());
        // The hash input joins uid, gid and delUid with no separator and then adds the key. For
        // example, u1, g2 and u3 hash "u1g2u3" followed by the key, so changing the order or the
        // set of fields changes md5.
        request.add("md5", md5);
    }


    @Override
    public String toString() {
        return "NetDeleteCircleMemberRequest{" +
                "; uid = " + uid +
                "; gid = " + gid +
                "; del_uid = " + delUid +
                "}";
    }

    public static class DeleteCircleMemberBuilder {
        private String uid = "";
        private String gid = "";
        private String delUid = "";

        public DeleteCircleMemberRequest build() {
            return new DeleteCircleMemberRequest(this);
        }

        public DeleteCircleMemberBuilder setDelUid(String delUid) {
            this.delUid = delUid;
            return this;
        }

        public DeleteCircleMemberBuilder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public DeleteCircleMemberBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
