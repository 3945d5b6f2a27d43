/*
 * Collects typed feedback and mails it. The send button trims the text and logs an event that
 * depends on whether the rate-us flow opened the screen. It then hands a mailto intent, with a
 * subject and the device summary, to a mail app. If no mail app can take the intent, the screen
 * stays open with the text kept and shows a toast naming the address.
 */
package family.locator.find.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.DeviceInfo;
import family.locator.find.util.EventLogger;

/**
 * Sends the typed feedback, with a device summary, as an e-mail to the app's support address.
 */
public class FeedBackActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Set only by a caller in the rate-us flow; without it, the plain feedback event is
        // logged.
        final boolean fromRateUs = getIntent().getBooleanExtra("extra_from_rate_us", false);
        final EditText feedbackEdit = findViewById(R.id.feedback_edit);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        findViewById(R.id.send_button).setOnClickListener(v -> {
            String text = feedbackEdit.getText().toString().trim();
            // Blank or whitespace-only input does nothing; no event is logged and no mail is sent.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            EventLogger.logEvent(this, fromRateUs ? "rate_us_feedback_send" : "feedback_send");
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.general_email_link)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
            // The device summary follows the user's text after a blank line.
            intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + DeviceInfo.describeDevice(this));
            try {
                startActivity(intent);
                // finish runs only after startActivity succeeds, so a failed start keeps the typed
                // feedback on screen.
                finish();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.feedback_no_mail_app, getString(R.string.general_email_link)), Toast.LENGTH_LONG).show();
            }
        });
    }
}
