/*
 * Checks the settings tab (tab index 3) of the main screen, signed in as "ann": which screen or
 * outside intent each row starts. setUp waits for the tab bar to be laid out, then clears the
 * intents start-up queued, so each getNextStartedActivity sees only what one click started. The
 * rating test follows the rate dialog into the feedback screen and on to the mail intent it
 * starts.
 */
package family.locator.find.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import family.locator.find.R;
import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.TestBackend;
import family.locator.find.view.AppInfoActivity;
import family.locator.find.view.ConfigBatteryShareActivity;
import family.locator.find.view.ConfigCircleShareInfoActivity;
import family.locator.find.view.ConfigNetworkStatusShareActivity;
import family.locator.find.view.CreateCircleActivity;
import family.locator.find.view.FeedBackActivity;
import family.locator.find.view.InputCircleInvitationActivity;
import family.locator.find.view.MyGroupsActivity;
import family.locator.find.view.ProfileActivity;
import family.locator.find.view.UserGuideListActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    /**
     * One main screen per test, built in setUp and shared by the test's clicks.
     */
    private MainActivity host;

    @Before
    public void setUp() throws Exception {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-zero width means the tab bar has been laid out. Only after that is the start-up
        // intent queue cleared, so later launches don't slip in.
        Calls.waitFor(() -> host.findViewById(R.id.tab_layout).getWidth() > 0);
        shadowOf(host).clearNextStartedActivities();
        ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // info_view can be found once the settings tab's layout is inflated.
        Calls.waitFor(() -> host.findViewById(R.id.info_view) != null);
    }

    @Test
    public void everyRowOpensItsScreenOrAction() {
        // Pairs of a row's view id and the activity its click must start.
        Object[][] rows = {
                {R.id.avatar_view, ProfileActivity.class}, {R.id.create_circle_view, CreateCircleActivity.class},
                {R.id.join_circle_view, InputCircleInvitationActivity.class}, {R.id.my_groups_view, MyGroupsActivity.class},
                {R.id.share_location_view, ConfigCircleShareInfoActivity.class},
                {R.id.battery_share_view, ConfigBatteryShareActivity.class},
                {R.id.internet_share_view, ConfigNetworkStatusShareActivity.class},
                {R.id.faq_view, UserGuideListActivity.class}, {R.id.feedback_view, FeedBackActivity.class},
                {R.id.info_view, AppInfoActivity.class}};
        // Order doesn't matter, because each click's intent is taken off the queue right after
        // that click.
        for (Object[] row : rows) {
            host.findViewById((int) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        // The header shows the signed-in user's name.
        assertEquals("Ann", ((android.widget.TextView) host.findViewById(R.id.user_name_view)).getText().toString());

        host.findViewById(R.id.share_app_view).performClick();
        // The started intent wraps the share intent under EXTRA_INTENT. Its text is the store link
        // of the app's package.
        Intent shared = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=family.locator.find.my.friends",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        host.findViewById(R.id.facebook_view).performClick();
        // The page opened is the one in the string resource, passed as the intent's data.
        assertEquals(host.getString(R.string.facebook_page_url), shadowOf(host).getNextStartedActivity().getDataString());
    }

    /** A low rating opens the feedback screen, which mails the text; a high one the store page. */
    @Test
    public void lowRatingOpensFeedbackAndHighRatingTheStore() {
        // The rate dialog reacts to the rating being set alone; no confirm button is clicked.
        host.findViewById(R.id.rate_us_view).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(2);
        // A rating of 2 opens the feedback screen, marked with extra_from_rate_us.
        Intent feedback = shadowOf(host).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getBooleanExtra("extra_from_rate_us", false));

        FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class, feedback).setup().get();
        ((EditText) screen.findViewById(R.id.feedback_edit)).setText("The map is slow");
        // Send starts a mailto intent to the address in resources. The body only has to start with
        // the typed text, so more may follow it.
        screen.findViewById(R.id.send_button).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals("mailto:" + screen.getString(R.string.general_email_link), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The map is slow"));

        // A rating of 5 opens the store listing by the market scheme, for the same package id as
        // the share link.
        host.findViewById(R.id.rate_us_view).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(5);
        // The listing that share-app names.
        assertEquals("market://details?id=family.locator.find.my.friends", shadowOf(host).getNextStartedActivity().getDataString());
    }
}
