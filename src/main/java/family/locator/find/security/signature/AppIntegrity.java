/*
 * Holds two install-time checks: whether the app's signing certificate hashes to one expected
 * value, and whether the package manager reports an installer from a fixed list. The two methods
 * share only the installer list and can be called in either order.
 */
package family.locator.find.security.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.android.gms.common.util.ArrayUtils;

import java.security.MessageDigest;
import java.util.List;

public class AppIntegrity {

    /**
     * Package names compared exactly with the installer the package manager reports.
     */
    private static final String[] trustedInstallers = {
            "com.android.vending",//GOOGLE PLAY
            "com.google.android.feedback"
    };

    // Compares the Base64 SHA-1 digest of each signing certificate with the expected one.
    public static boolean isSignatureValid(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // Creates a new SHA-1 digest for each certificate so no state carries over between
                // signatures.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Trimmed because Base64.DEFAULT appends a line break.
                String sha1 = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if ("6fI+Xzigz9hbkJjYUhDflK5dERE=".equals(sha1)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing package or digest algorithm, counts as not valid.
            return false;
        }

        return false;
    }

    public static boolean isFromTrustedInstaller(Context context) {
        List<String> trusted = ArrayUtils.toArrayList(trustedInstallers);

        // Null when no installer is recorded, which returns false.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        return installer != null && trusted.contains(installer);
    }
}
