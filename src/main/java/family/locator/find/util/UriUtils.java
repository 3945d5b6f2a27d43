/*
 * Builds Uris for files and for app resources. On Android N and later, a file is shared through
 * FileProvider under the package name plus ".fileProvider"; older versions use a plain file Uri.
 */
package family.locator.find.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class UriUtils {

    public static Uri getFileUri(Context context, File file) {
        Uri result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = getFileProviderUri(context, file);
        } else {
            result = Uri.fromFile(file);
        }
        return result;
    }

    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + resId);
    }

    private static Uri getFileProviderUri(Context context, File file) {
        // This authority must match the FileProvider declared for the app, or getUriForFile
        // throws.
        String authority = context.getPackageName() + ".fileProvider";
        return FileProvider.getUriForFile(context, authority, file);
    }
}
