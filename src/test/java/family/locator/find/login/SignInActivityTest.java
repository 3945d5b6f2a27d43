/*
 * Drives SignInActivity through Google and phone sign-in: a button is clicked, the picker intent
 * it started is found, and a result is fed back for it. Each test then checks the account the test
 * server stored and the user data saved on the device. The cases are a new Google account, a known
 * phone account, an account already signed in under another device uuid, and binding a Google
 * account to an account signed in by invite code.
 */
package family.locator.find.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.view.EditProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    /** A Google ID token (a JWT) for the Google sign-in stand-in. */
    static Intent googleAccount(String sub, String name, String email) {
        // Values go into the JSON unescaped, so they must not contain quotes or backslashes.
        String payload = "{\"sub\":\"" + sub + "\",\"name\":\"" + name + "\",\"email\":\"" + email + "\"}";
        // The token has three dot-separated parts, and only the middle one carries the fields. It
        // is encoded as URL-safe Base64 with no padding or line breaks, as ID token segments are;
        // the first part is fixed and the last is the literal "sig".
        String token = "e30." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
        // Carries the token under id_token and the address under email, as the sign-in result is
        // read back.
        return new Intent().putExtra("id_token", token).putExtra("email", email);
    }

    /** The next started intent whose action or class matches, skipping others (the paywall). */
    static Intent started(Activity activity, String actionOrClass) {
        Intent next;
        // Takes started intents off the queue in order, so any it skips are gone for later calls.
        // It returns null when nothing matches.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // A match is either the intent's action or its target class name, which covers both
            // pickers and app screens.
            if (actionOrClass.equals(next.getAction())
                    || (next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName()))) {
                return next;
            }
        }
        return null;
    }

    static void signInWith(SignInActivity activity, int button, String action, Intent result) {
        // The click must come first, because the picker intent to answer exists only once it has
        // been started.
        activity.findViewById(button).performClick();
        Intent picker = started(activity, action);
        // receiveResult hands the result to the activity as the reply to that picker's request.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Test
    public void googleSignInCreatesTheAccountRegistersThePushTokenAndOpensProfileSetup() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        signInWith(activity, R.id.google_holder, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
                googleAccount("g-ann", "Ann", "ann@example.com"));
        // The activity finishing marks the end of the sign-in flow.
        Calls.waitFor(activity::isFinishing);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        JsonObject stored = server.user(uid);
        assertEquals("Ann", stored.get("username").getAsString());
        assertEquals("ann@example.com", stored.get("user_mail").getAsString());
        assertEquals("Google", stored.get("user_source").getAsString());
        // The push token the server holds for the new user must equal the device's instance-id
        // token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.token(uid));
        assertEquals(uid, DataManager.getInstance(activity).getUserInfo().getUid());
        // The device uuid saved locally is the one the server stored for the user.
        assertEquals(stored.get("uuid").getAsString(), DataManager.getInstance(activity).getDeviceUuid());
        // A new account goes on to profile setup.
        assertNotNull(started(activity, EditProfileActivity.class.getName()));
    }

    @Test
    public void phoneSignInOfAKnownAccountOpensTheMainScreen() {
        // stableUid gives the same uid for the same phone number, so the user registered here is
        // the known account the phone sign-in finds.
        String uid = FirebaseAuth.stableUid("phone:+16502530000");
        TestBackend.signIn(uid, "Bob");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // bought on this device before (a subscriber; the billing stand-in answers unpaid)
        DataManager.getInstance(activity).saveSubReceipt(TestBackend.PAID_RECEIPT);

        // With a paid receipt saved locally, the flow is expected to open MainActivity. started()
        // skips anything launched first.
        signInWith(activity, R.id.phone_number_holder, "com.firebase.ui.auth.SIGN_IN",
                new Intent().putExtra("phone_number", "+16502530000"));
        Calls.waitFor(activity::isFinishing);

        assertEquals("Phone Number", server.user(uid).get("user_source").getAsString());
        assertEquals("+16502530000", server.user(uid).get("user_num").getAsString());
        assertEquals("Bob", DataManager.getInstance(activity).getUserInfo().getUserName());
        assertNotNull(started(activity, MainActivity.class.getName()));
    }

    @Test
    public void accountInUseElsewhereShowsTheDialogAndLeavesNobodySignedIn() {
        SignInActivity first = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signInWith(first, R.id.google_holder, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
                googleAccount("g-cy", "Cy", "cy@example.com"));
        Calls.waitFor(first::isFinishing);
        // the same account on a second device (a new device uuid)
        DataManager.getInstance(first).clearUserData();

        SignInActivity second = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signInWith(second, R.id.google_holder, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
                googleAccount("g-cy", "Cy", "cy@example.com"));
        String message = second.getString(R.string.account_no_share);
        // Waits for the dialog carrying this exact message, since another dialog may be the latest
        // before it. String.valueOf keeps a null message from throwing.
        Calls.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Idling the looper after the dismiss lets whatever the dialog's dismissal triggers run
        // before the checks.
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the dialog no user is saved on the device, and sign-in stays open.
        assertNull(DataManager.getInstance(second).getUserInfo());
        assertFalse(second.isFinishing());
    }

    @Test
    public void bindModeBindsTheGoogleAccountToTheInviteCodeAccountOnce() {
        // The device is already signed in as invite-uid, the account that the Google account gets
        // bound to.
        TestBackend.signInApp(org.robolectric.RuntimeEnvironment.getApplication(), "invite-uid", "Phone");
        Intent bind = new Intent().putExtra("show_bind_account", true);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, bind).setup().get();
        // In bind mode the enter_click view is not shown.
        assertTrue(activity.findViewById(R.id.enter_click).getVisibility() != android.view.View.VISIBLE);

        signInWith(activity, R.id.google_holder, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
                googleAccount("g-dee", "Dee", "dee@example.com"));
        Calls.waitFor(activity::isFinishing);
        // The Google address is written onto the existing invite-uid account, locally and on the
        // server, and the uid stays invite-uid.
        assertEquals("dee@example.com", server.user("invite-uid").get("user_mail").getAsString());
        assertEquals("dee@example.com", DataManager.getInstance(activity).getUserInfo().getUserMail());
        assertEquals("invite-uid", DataManager.getInstance(activity).getUserInfo().getUid());

        // Binding the same Google account a second time ends in the account_to_bind_exits toast.
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class, bind).setup().get();
        signInWith(again, R.id.google_holder, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
                googleAccount("g-dee", "Dee", "dee@example.com"));
        Calls.waitFor(again::isFinishing);
        assertEquals(again.getString(R.string.account_to_bind_exits), ShadowToast.getTextOfLatestToast());
    }
}
