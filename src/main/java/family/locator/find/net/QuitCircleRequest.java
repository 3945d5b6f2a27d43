/*
 * Builds a signed POST to the QuitGroup endpoint with a uid and a gid, answered through
 * QuitCircleResponse. QuitCircleBuilder holds both values, and build() runs the constructor. The
 * constructor adds the UID, TIMESTAMP and RANDKEY headers, the two form fields, and an md5 over
 * uid, gid and the native cipher key.
 */
package family.locator.find.net;

import com.cipher.CipherUtils;
import com.yanzhenjie.nohttp.RequestMethod;

import family.locator.find.http.request.HttpTask;
import family.locator.find.util.HttpSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class QuitCircleRequest extends HttpTask<QuitCircleResponse> {

    /**
     * Copies of the builder values, kept only for toString. Both are empty strings unless set.
     */
    private String uid = "";
    private String gid = "";

    private QuitCircleRequest(QuitCircleBuilder builder) {
        super("https://api.tracker.example/api/v1/android/QuitGroup", RequestMethod.POST);
        uid = builder.uid;
        gid = builder.gid;

        String timestr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        String cipherkey = CipherUtils.getCipherKeyFromJNI();
        String randkey = HttpSettings.md5((uid + timestr + cipherkey).getBytes());

        request.addHeader("UID", uid);
        request.addHeader("TIMESTAMP", timestr);
        request.addHeader("RANDKEY", randkey);
        request.add("uid", uid);
        request.add("gid", gid);

        // Signature over the parameters and the native cipher key
        String md5 = HttpSettings.md5((uid + gid + CipherUtils.getCipherKeyFromJNI()).getBytes());
        // For example, uid "u1" and gid "g2" hash "u1g2" followed by the key. Swapping the two
        // values changes md5.
        request.add("md5", md5);
    }


    @Override
    public String toString() {
        return "NetQuitCircleRequest{" +
                "; uid = " + uid +
                "; gid = " + gid +
                "}";
    }

    public static class QuitCircleBuilder {
        private String uid = "";
        private String gid = "";

        public QuitCircleRequest build() {
            return new QuitCircleRequest(this);
        }

        public QuitCircleBuilder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public QuitCircleBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
