/*
 * Runs the invitation flow against the local backend. One user creates a circle and an invitation
 * code through the app's requests, and a link is built from that code. A second user then signs in
 * on the device, and the tapped link goes through the splash screen to the main screen's join
 * prompt. Each following screen is built with Robolectric from the intent the previous one
 * started. The tests check the prompt's text and, at the end, the circle's members on the server.
 */
package family.locator.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import family.locator.find.util.InviteLinks;
import family.locator.find.view.InputCircleInvitationActivity;
import family.locator.find.view.JoinCircleActivity;

/** An invitation link opens the app, which asks, then joins with the link's code. */
@RunWith(RobolectricTestRunner.class)
public class CircleInviteLinkTest {
    /**
     * Before each test the rule resets the app's singletons and starts a fresh backend; it stops
     * the backend afterwards.
     */
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    /** The next start of the given screen (the main screen also opens system settings pages). */
    private static Intent next(Activity activity, Class<?> screen) {
        // A one-element array lets the lambda store what it finds, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        Calls.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Starts of other screens, and starts with no component such as system settings pages,
            // are consumed and skipped, so the wait continues until the wanted screen starts or 10
            // s pass.
            found[0] = next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()) ? next : null;
            return found[0] != null;
        });
        return found[0];
    }

    /** Ann's invitation link to her circle, tapped by Bob: the main screen it opens, once it asks. */
    private static MainActivity tapInvitation(String code, String circle) {
        String[] link = new String[1];
        InviteLinks.createInviteLink(code, circle, "Ann", new InviteLinks.LinkCallback() {
            @Override
            public void onLinkCreated(String url) {
                link[0] = url;
            }

            @Override
            public void onLinkError(String message) {
            }
        });
        // The link arrives only through the callback, so the test waits until the callback has set
        // it.
        Calls.waitFor(() -> link[0] != null);
        // The invited user signs in on the device, so the app starts as the joiner rather than as
        // the circle's owner.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u2", "Bob");

        // The tapped link, as Android hands it to the app that takes it.
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest's intent filters send the
        // link to the splash screen.
        ActivityInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tapped, 0).activityInfo;
        assertEquals(SplashActivity.class.getName(), taker.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped.setClassName(taker.packageName, taker.name)).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(splash, MainActivity.class)).setup().get();
        // The join prompt is a dialog the main screen shows once it has handled the link.
        Calls.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return main;
    }

    @Test
    public void joinsFromInvitationLink() {
        TestBackend.signIn("u1", "Ann");
        String gid = TestBackend.createCircle("u1", "Family");
        String code = TestBackend.inviteCode("u1", gid);
        MainActivity main = tapInvitation(code, "Family");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String asked = ((TextView) dialog.findViewById(R.id.tvSubtitle)).getText().toString();
        assertTrue(asked, asked.contains("Ann") && asked.contains("Family"));
        // The primary button declines, so joining needs the secondary one.
        assertEquals("Not now", ((TextView) dialog.findViewById(R.id.btnPrimaryAction)).getText().toString());
        TextView joinButton = dialog.findViewById(R.id.btnSecondaryAction);
        assertEquals("Join", joinButton.getText().toString());
        joinButton.performClick();

        Intent input = next(main, InputCircleInvitationActivity.class);
        // The code travels to the input screen in this extra.
        assertEquals(code, input.getStringExtra("invitation_code_extra"));
        InputCircleInvitationActivity inputActivity = Robolectric.buildActivity(InputCircleInvitationActivity.class, input).setup().get();
        Intent join = next(inputActivity, JoinCircleActivity.class);
        JoinCircleActivity joinActivity = Robolectric.buildActivity(JoinCircleActivity.class, join).setup().get();
        joinActivity.findViewById(R.id.btn_submit).performClick();
        // The joined circle type in this extra marks the return to the main screen after a
        // successful join.
        assertEquals("join", next(joinActivity, MainActivity.class).getStringExtra("new_circle_type"));
        // Checks the server's own membership list, not only the screen flow.
        assertTrue(server.membersOf(gid).contains("u2"));
    }

    @Test
    public void aCircleNameWithAnAmpersandIsAskedWhole() {
        TestBackend.signIn("u1", "Ann");
        // The ampersand checks that the whole circle name survives being put into the link and
        // read back out.
        String gid = TestBackend.createCircle("u1", "Smith & Jones");
        tapInvitation(TestBackend.inviteCode("u1", gid), "Smith & Jones");
        String asked = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSubtitle)).getText().toString();
        assertTrue(asked, asked.contains("Smith & Jones"));
    }
}
