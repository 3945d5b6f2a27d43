/*
 * Tests the profile screen of a signed-in user against the backend the Server rule holds. @Before
 * signs the user in and builds ProfileActivity. Each test clicks a control, confirms any dialog
 * with its btn_submit button, and waits for a toast or an event. It then checks the server record
 * and the locally stored user. Updates is registered on the default EventBus only in the name
 * test, so that test can check the edit was announced exactly once.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.SplashActivity;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.UpdateUserInfoEvent;

/** Settings → avatar → ProfileActivity: edit the name, sign out, delete the account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    private ProfileActivity activity;

    public static class Updates {
        /**
         * Raised on each UpdateUserInfoEvent posted while registered; the test reads it after
         * waitFor.
         */
        int count;

        @Subscribe
        public void onUpdate(UpdateUserInfoEvent event) {
            count++;
        }
    }

    @Before
    public void signedInProfile() throws Exception {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private void confirmIn(Dialog dialog) {
        // The save prompt and the delete confirmation both confirm through a button with the
        // btn_submit id.
        dialog.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void backWithAnEditedNameOffersToSaveItAndTheMapAndSettingsAreTold() {
        Updates updates = new Updates();
        // Registering before the edit means the event posted after the save cannot be missed.
        EventBus.getDefault().register(updates);
        ((EditText) activity.findViewById(R.id.user_name_edit_view)).setText("Ann B");

        activity.findViewById(R.id.back_view).performClick();
        confirmIn(ShadowDialog.getLatestDialog());
        Calls.waitFor(() -> updates.count > 0);
        // Unregistering stops the default bus from holding this listener for later tests.
        EventBus.getDefault().unregister(updates);

        assertEquals("Ann B", server.user("ann").get("username").getAsString());
        assertEquals("Ann B", DataManager.getInstance(activity).getUserInfo().getUserName());
        assertEquals(1, updates.count);
        // Saving through the back prompt must leave the screen open.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void anEmptyNameIsNotSaved() {
        ((EditText) activity.findViewById(R.id.user_name_edit_view)).setText("");

        // An empty name must be refused with a toast and never reach the server, which keeps the
        // old name.
        activity.findViewById(R.id.save_button).performClick();

        assertEquals(activity.getString(R.string.update_user_info_nickname_empty_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", server.user("ann").get("username").getAsString());
    }

    @Test
    public void signOutEndsTheSessionAndRestartsTheApp() {
        activity.findViewById(R.id.sign_out_account_button).performClick();
        Calls.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.sign_out_account_success_message), ShadowToast.getTextOfLatestToast());
        assertNull(DataManager.getInstance(activity).getUserInfo());
        // The restart is started on the application, not on the profile screen, so the
        // application's shadow is read.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheAccountAfterConfirmingRemovesItOnTheServer() {
        activity.findViewById(R.id.delete_account_button).performClick();
        confirmIn(ShadowDialog.getLatestDialog());
        Calls.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.account_success_delete_message), ShadowToast.getTextOfLatestToast());
        assertNull(server.user("ann"));
        assertNull(DataManager.getInstance(activity).getUserInfo());
    }

    /** After a Google bind the server refuses, a phone bind stores the phone and not that Google mail. */
    @Test
    public void aPhoneBindAfterARefusedGoogleBindStoresNoGoogleMail() {
        // The Google account (its ID token no JWT: no mail in Firebase) has an account of its own.
        TestBackend.signIn(FirebaseAuth.stableUid("google.com:g-eve"), "Eve");
        activity.findViewById(R.id.user_bind_gmail_view).performClick();
        // receiveResult hands the screen the result of the activity it started, as if the Google
        // picker returned this token and mail.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("id_token", "g-eve").putExtra("email", "eve@example.com"));
        Calls.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.bind_account_exists_message), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.user_bind_phone_view).performClick();
        // The phone bind is answered the same way, with only a phone number in the result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("phone_number", "+16502530000"));
        TextView account = activity.findViewById(R.id.user_account_text_view);
        // The account text is filled in after the server answers, so the test waits until it has
        // text.
        Calls.waitFor(() -> account.length() > 0);
        assertEquals("+16502530000", account.getText().toString());
        // The whole server record is searched as text, so the refused mail must appear in no
        // field.
        assertFalse(server.user("ann").toString().contains("eve@example.com"));
    }
}
