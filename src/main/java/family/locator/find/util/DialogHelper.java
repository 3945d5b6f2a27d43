/*
 * Hands content to other apps and shows a simple dialog. Text and a map snapshot go through the
 * system share chooser. An SMS goes to a messaging app, store and social pages open with view
 * intents, and a message appears in an alert with tappable links. To share a snapshot, a JPEG is
 * first written into a new cache file, and that file is then shared through the URI from
 * UriUtils.getFileUri.
 */
package family.locator.find.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import family.locator.find.R;

public class DialogHelper {

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title lets the chooser use its own default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Returns false when no app can send the message.
     */
    public static boolean sendSms(Activity activity, String phone, String text) {
        // The smsto: scheme with the number sends the intent only to messaging apps and fills in
        // the recipient; sms_body fills in the text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", text);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void shareMapSnapshot(Activity activity, Bitmap bitmap) {
        File file = new File(CacheFileUtils.createTempImagePath(activity));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100. Try-with-resources closes the stream before the intent is built,
            // so the receiving app reads a complete file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            // If the file can't be written, nothing is shared.
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, UriUtils.getFileUri(activity, file));
        // Lets the app picked in the chooser read the stream URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens the app's Play Store page, in the web store when no store app is installed.
     */
    public static void openMarket(Context context, String packageName) {
        try {
            // NEW_TASK is needed because the context need not be an Activity, and starting an
            // activity from a non-Activity context requires it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void openFacebookPage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.facebook_page_url))));
    }

    /**
     * A site or e-mail address in the message is a link: tapped, it opens in the browser or a mail app.
     */
    public static void showMessage(Activity activity, String message) {
        SpannableString text = new SpannableString(message);
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
