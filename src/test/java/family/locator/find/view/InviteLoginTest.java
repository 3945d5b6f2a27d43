/*
 * Tests signing up with only an invitation code, against the backend the Server rule holds. The
 * @Before step signs in the circle's creator, creates a circle and fetches its code. enterCode
 * types a code into the invitation screen and builds the join screen from whatever that screen
 * starts. Each test then checks the server's member list, the locally stored user and the latest
 * toast. The full-circle test first fills the circle with direct JoinCircleRequest calls, waiting
 * for each reply before sending the next.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.login.SignInActivity;
import family.locator.find.net.JoinCircleCallback;
import family.locator.find.net.JoinCircleRequest;

/** Entering with an invitation code only: SignIn → InputCircleInvitation → JoinCircle → InviteLogin. */
@RunWith(RobolectricTestRunner.class)
public class InviteLoginTest {
    /**
     * The rule's backend is what server.membersOf and server.user read after each flow.
     */
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    private String gid;
    private String code;

    @Before
    public void circleWithCode() throws Exception {
        TestBackend.signIn("ann", "Ann");
        gid = TestBackend.createCircle("ann", "Family");
        // Tests use this code whole, or cut to five characters to hit the length check.
        code = TestBackend.inviteCode("ann", gid);
    }

    /** Types the code on the invitation screen and submits it; the join screen it opens, or null. */
    private JoinCircleActivity enterCode(Intent start, String typed) {
        InputCircleInvitationActivity input = Robolectric.buildActivity(InputCircleInvitationActivity.class, start).setup().get();
        ((EditText) input.findViewById(R.id.code_input)).setText(typed);
        input.findViewById(R.id.tv_invitation_code_submit).performClick();
        // The wait ends either when the screen finishes (code accepted) or when a toast appears
        // (code refused), so a refused code does not leave the test waiting.
        Calls.waitFor(() -> input.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        Intent next = shadowOf(input).getNextStartedActivity();
        // If the invitation screen started nothing, as after a refused code, there is no join
        // screen to build.
        return next == null ? null : Robolectric.buildActivity(JoinCircleActivity.class, next).setup().get();
    }

    private static Intent inviteLoginStart() {
        // An Intent with only the invite-login extra lets tests open the invitation screen
        // directly, without the sign-in screen.
        return new Intent().putExtra("extra_type", "type_invite_login");
    }

    @Test
    public void invitationCodeAloneCreatesAnAccountInTheCircleAndOpensProfileSetup() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.enter_click).performClick();
        Intent start = null;
        // The enter click may start more than one activity, so the queue is drained and the last
        // Intent aimed at the invitation screen is kept; if none is found, start stays null.
        for (Intent next; (next = shadowOf(signIn).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(InputCircleInvitationActivity.class.getName())) {
                start = next;
            }
        }

        JoinCircleActivity join = enterCode(start, code);
        join.findViewById(R.id.btn_submit).performClick();
        // The join screen finishes once the new account has joined the circle, so the server and
        // local checks below wait for it.
        Calls.waitFor(join::isFinishing);

        String uid = DataManager.getInstance(join).getUserInfo().getUid();
        assertTrue(server.membersOf(gid).contains(uid));
        assertTrue(DataManager.getInstance(join).isInviteCodeUser());
        assertEquals(EditProfileActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeShorterThanSixIsRefusedWithoutAsking() {
        // Five characters are refused on the invitation screen itself: no join screen is started,
        // and the invalid-code toast is shown.
        assertNull(enterCode(inviteLoginStart(), code.substring(0, 5)));
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.invalid_invitation_code),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullCircleRefusesTheInviteLogin() {
        // i runs from 1 to 9, so nine members join; with the creator the circle holds ten, the
        // count asserted below.
        for (int i = 1; i < 10; i++) {
            TestBackend.signIn("member" + i, "M" + i);
            JoinCircleCallback join = new JoinCircleCallback();
            Calls calls = new Calls();
            join.setListener(calls);
            new JoinCircleRequest.Builder().setUid("member" + i).setGid(gid).setInviteCode(code).build().execute(1, join);
            // await blocks until the callback reports, so each join lands before the next user
            // signs in.
            calls.await();
        }

        JoinCircleActivity join = enterCode(inviteLoginStart(), code);
        join.findViewById(R.id.btn_submit).performClick();
        Calls.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(join.getString(R.string.invite_fail_upper_limit), ShadowToast.getTextOfLatestToast());
        // The count stays at ten because the refused invite login added no member.
        assertEquals(10, server.membersOf(gid).size());
        // After the refusal no user info is stored locally.
        assertNull(DataManager.getInstance(join).getUserInfo());
    }
}
