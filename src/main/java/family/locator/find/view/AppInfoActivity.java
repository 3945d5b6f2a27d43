/*
 * Shows an about screen with the app version taken from UpgradeChecker, link-enabled site and
 * acknowledgement text, and a device id view that is visible only in debug mode. Four buttons
 * either copy the site URL or the e-mail link to the clipboard or show the chosen link in a
 * dialog. The close button finishes the activity, and its click listener is removed again in
 * onDestroy.
 */
package family.locator.find.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.common.firebase.upgrade.UpgradeChecker;
import family.locator.find.http.request.FeatureSwitch;
import family.locator.find.util.DialogHelper;
import toast.support.compat.widget.ToastHelper;

/**
 * Displays information about the app, including the current version, links
 * and acknowledgements, and lets the user copy or open the site and e-mail links.
 *
 */

public class AppInfoActivity extends SwipeBackActivity implements View.OnClickListener {

    private View closeButton;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appinfo);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is routed here; the copy and open buttons have their own lambda
        // listeners.
        switch (v.getId()) {
            case R.id.close_button:
                finish();
                break;
            default:
                break;
        }
    }

    private void initViews() {
        TextView textView = findViewById(R.id.company_site_tv);
        // LinkMovementMethod lets the user tap links inside the text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView versionTV = findViewById(R.id.version_tv);
        // The version name is inserted into the general_version format string.
        String format = getString(R.string.general_version, UpgradeChecker.getVersionName(this));
        versionTV.setText(format);

        textView = findViewById(R.id.acknowledgement_tv);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        TextView mDeviceId = findViewById(R.id.device_id);
        // Only the visibility is switched here; the text is left as the layout defines it.
        if (FeatureSwitch.isDebugMode()) {
            mDeviceId.setVisibility(View.VISIBLE);
        } else {
            mDeviceId.setVisibility(View.GONE);
        }
        //url copy and url open for button
        ImageButton urlCopyButton = findViewById(R.id.url_copy);
        ImageButton eamilCopyButton = findViewById(R.id.email_copy);
        ImageButton urlOpenButton = findViewById(R.id.url_openlink);
        ImageButton emailOpenButton = findViewById(R.id.email_openlink);
        // Each lambda passes true for the site URL and false for the e-mail link, and both helpers
        // use that flag to pick the string resource.
        urlCopyButton.setOnClickListener(view -> copyToClipboard(true));
        eamilCopyButton.setOnClickListener(view -> copyToClipboard(false));
        urlOpenButton.setOnClickListener(view -> showInfoDialog(true));
        emailOpenButton.setOnClickListener(view -> showInfoDialog(false));
    }

    private void copyToClipboard(boolean isUrl) {
        String content = isUrl ? getString(R.string.general_site_url) : getString(R.string.general_email_link);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // "iFinder" is the clip's label, and the copied text is the resource string chosen above.
        ClipData clip = ClipData.newPlainText("iFinder", content);
        clipboard.setPrimaryClip(clip);

        ToastHelper.makeText(AppInfoActivity.this, getString(R.string.toast_clipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * The open buttons ask first: DialogHelper.showMessage shows the chosen link, which opens when tapped.
     */
    private void showInfoDialog(boolean isUrl) {
        String value;
        if (isUrl) {
            value = getString(R.string.general_site_url);
        } else {
            value = getString(R.string.general_email_link);
        }

        // The chosen URL or e-mail link is inserted into the info_dialog_open_link format string.
        String message = getString(R.string.info_dialog_open_link, value);

        DialogHelper.showMessage(AppInfoActivity.this, message);
    }
}
