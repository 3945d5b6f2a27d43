/*
 * Checks where the launch screen sends the user. With nobody signed in, it opens sign-in and
 * finishes itself. For a signed-in user, it opens the main screen, passes push extras on as
 * PushData and saves the dynamic link's inner link.
 */
package family.locator.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import family.locator.find.common.firebase.push.PushData;
import family.locator.find.login.SignInActivity;
import family.locator.find.util.PrefsHelper;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensSignInWhenNobodyIsSignedIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building sign-in from the started intent checks that the intent can actually start that
        // screen.
        Robolectric.buildActivity(SignInActivity.class, next).setup();
    }

    @Test
    public void opensMainForASignedInUserWithThePushAndKeepsTheDynamicLink() throws Exception {
        LocalServer server = TestBackend.start();
        TestBackend.signInApp(org.robolectric.RuntimeEnvironment.getApplication(), "ann", "Ann");
        // The data URI carries the target link percent-encoded in its link parameter, and the
        // extras stand in for a push payload's fields.
        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("https://find.page.link/?link=https%3A%2F%2Fapp.example%2Finvite%3Fcode%3DAB12CD"))
                .putExtra("group_id", "1001").putExtra("type", "joinin").putExtra("sender_name", "Bob");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        PushData pushData = next.getParcelableExtra(PushData.EXTRA_PUSH_DATA);
        assertEquals("1001", pushData.groupId);
        assertEquals("Bob", pushData.senderName);
        // The splash stores the decoded inner link rather than acting on it, so it can be read
        // back from preferences here.
        assertEquals("https://app.example/invite?code=AB12CD", PrefsHelper.popDeepLink(splash));
        server.stop();
    }
}
