/*
 * Holds a single shared AsyncHttpClient for the app, created on first use. It also offers static
 * helpers that hex-encode bytes and compute an MD5 digest as hex.
 */
package family.locator.find.util;

import java.security.MessageDigest;

import com.loopj.android.http.AsyncHttpClient;

public class HttpSettings extends AsyncHttpClient {
    /**
     * Created lazily by getInstance, with default SSL verification and ports 80 and 443.
     */
    private static HttpSettings instance = null;

    private HttpSettings(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    public static String toHex(byte[] input)
    {
        // Two hex characters per byte, so the buffer is sized exactly.
        StringBuffer output = new StringBuffer(input.length * 2);

        if (input != null) {
            for (int i = 0; i < input.length; i++) {
                int current = input[i];

                // Java bytes are signed; adding 256 maps -128..-1 to 128..255. For example, byte
                // -1 becomes 255, which becomes "ff".
                if (current < 0)
                    current += 256;

                String hexString = Integer.toHexString(current);
                // Pads single-digit values so each byte is two characters. For example, 10 gives
                // "a", which becomes "0a".
                if (hexString.length() % 2 == 1)
                    hexString = "0" + hexString;

                output.append(hexString);
            }
        }

        return output.toString();
    }

    /**
     * Synchronized so concurrent first calls still create only one client.
     */
    public static synchronized HttpSettings getInstance() {
        if (instance == null) {
            instance = new HttpSettings(false, 80, 443);
        }
        return instance;
    }

    public static String md5(byte[] input){
        String digestHex = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input);

            // Calculate MD5 Digest
            byte[] digestBytes = digest.digest();

            // Create Hex String
            digestHex = toHex(digestBytes);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Returns 32 lowercase hex characters for the 16-byte digest, or null if the digest could
        // not be computed.
        return digestHex;
    }
}
