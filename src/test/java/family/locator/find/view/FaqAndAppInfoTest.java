/*
 * Drives three screens in one test: the FAQ list, the answers screen the list starts, and the app
 * info screen. The list's first row is a header that starts nothing, and its second row starts the
 * details screen. The details screen is then built from the started Intent. The info screen's
 * buttons are checked through the clipboard and through the dialogs they show. tapLinkInDialog
 * needs a link button clicked just before it, because it reads the latest dialog and the next
 * Intent the info activity started.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.common.firebase.upgrade.UpgradeChecker;

/** The FAQ list opens a question's answers; the info screen shows the version and copies or offers its links. */
@RunWith(RobolectricTestRunner.class)
public class FaqAndAppInfoTest {

    @Test
    public void faqQuestionOpensItsAnswersAndInfoCopiesTheSite() {
        UserGuideListActivity faq = Robolectric.buildActivity(UserGuideListActivity.class).setup().get();
        RecyclerView questions = faq.findViewById(R.id.recycler_view);
        // Rows are bound after setup, so the test waits until at least two are laid out; without
        // the wait getChildAt(1) could return null.
        Calls.waitFor(() -> questions.getChildCount() > 1);
        TextView header = questions.getChildAt(0).findViewById(R.id.title);
        TextView locate = questions.getChildAt(1).findViewById(R.id.title);
        assertEquals(faq.getString(R.string.faq_4), header.getText().toString());
        header.performClick();
        // getNextStartedActivity removes the Intent it returns, so null here means the header
        // click started nothing.
        assertNull(shadowOf(faq).getNextStartedActivity());
        locate.performClick();
        Intent next = shadowOf(faq).getNextStartedActivity();

        // Building the details screen from the captured Intent passes on whatever extras the list
        // put in it.
        UserGuideDetailsActivity details = Robolectric.buildActivity(UserGuideDetailsActivity.class, next).setup().get();
        assertEquals(faq.getString(R.string.faq_locate), ((TextView) details.findViewById(R.id.question)).getText().toString());
        RecyclerView answers = details.findViewById(R.id.recycler_view);
        // The answers list must hold exactly one row per string in the locate answers array.
        assertEquals(details.getResources().getStringArray(R.array.faq_answers_locate).length, answers.getAdapter().getItemCount());

        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        assertEquals(info.getString(R.string.general_version, UpgradeChecker.getVersionName(info)),
                ((TextView) info.findViewById(R.id.version_tv)).getText().toString());
        // The copy button must put the site URL as the first item of the primary clip.
        info.findViewById(R.id.url_copy).performClick();
        assertEquals(info.getString(R.string.general_site_url), ((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        info.findViewById(R.id.email_openlink).performClick();
        // The email link must start an Intent whose data is a mailto URI built from the email
        // resource.
        assertEquals(Uri.parse("mailto:" + info.getString(R.string.general_email_link)), tapLinkInDialog(info).getData());
        info.findViewById(R.id.url_openlink).performClick();
        Intent site = tapLinkInDialog(info);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Only the hosts are compared, so the started URI may differ from the site resource in
        // anything but its host.
        assertEquals(Uri.parse(info.getString(R.string.general_site_url)).getHost(), site.getData().getHost());
    }

    private static Intent tapLinkInDialog(AppInfoActivity info) {
        // The dialog shown by the link click just before this call is the latest one, and its
        // message holds the clickable link.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        // This returns null if the span started nothing, and the caller's getData would then
        // throw.
        return shadowOf(info).getNextStartedActivity();
    }
}
