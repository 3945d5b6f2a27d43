/*
 * Exercises the circle features through their real activities under Robolectric, against the
 * TestBackend server rule: creating, joining by code, showing and sharing a code, inviting a
 * contact, leaving, removing a member, and the onboarding path. Each test signs users in through
 * TestBackend and opens a screen, either directly with open or from the intent the previous screen
 * started. It then clicks views and checks the UI, the server state (circlesOf, membersOf,
 * pushesTo) and the local DataManager cache. The helper next polls for the next started intent
 * that is not a system settings page, so a chain of screens can be followed one hop at a time.
 */
package family.locator.find.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.SignInRequest;
import family.locator.find.net.SignInResponse;
import family.locator.find.network.bean.GroupInfoBean;

/** The circle jobs through their screens against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class CirclesTest {
    /**
     * Applied around each test as a JUnit rule; the assertions read circles, members and pushes
     * from it.
     */
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    /** The next screen the activity started (the main screen also opens system settings pages). */
    static Intent next(Activity activity) {
        // The one-slot array lets the lambda hand its match out, because a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        // Polls until a match appears. Each poll removes one intent from the queue, so intents
        // skipped here are gone for later calls.
        Calls.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent whose action starts with android.settings. is dropped. String.valueOf
            // turns a null action into the text null, so plain component intents pass.
            found[0] = next != null && !String.valueOf(next.getAction()).startsWith("android.settings.") ? next : null;
            return found[0] != null;
        });
        return found[0];
    }

    private static String toast() {
        // Returns null when no toast has been shown, otherwise the latest toast's text as a
        // String.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    private static String text(int res) {
        // Resolves a string resource, so assertions compare against the app's own messages.
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Opens the main screen's circle popup and clicks one of its views. */
    private static void clickInCirclePopup(MainActivity main, int id) {
        // Clicking the circles title opens the popup; its views are then looked up in the latest
        // popup window the shadow recorded.
        main.findViewById(R.id.main_top_circles_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void createsCircleFromMainPopup() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Drops the intents the main screen started during setup, so next(main) finds the screen
        // opened from the popup.
        shadowOf(main).clearNextStartedActivities();
        clickInCirclePopup(main, R.id.main_create_circle);
        CreateCircleActivity create = open(CreateCircleActivity.class, next(main));
        // Takes the main screen to stopped, as happens when the create screen covers it, so that
        // newIntent and restart below replay a real return to it.
        controller.pause().stop();
        ((EditText) create.findViewById(R.id.name_input)).setText("Family");
        create.findViewById(R.id.create_button).performClick();

        // Creating a circle sends the user back to MainActivity with the new circle in the extras.
        Intent back = next(create);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("create", back.getStringExtra("new_circle_type"));
        JsonObject stored = server.circlesOf("u1").get(0).getAsJsonObject();
        assertEquals("Family", stored.get("group_name").getAsString());
        // The gid the server stored must match the one carried back in new_circle_info.
        assertEquals(stored.get("gid").getAsString(), ((GroupInfoBean) back.getSerializableExtra("new_circle_info")).getGroupId());
        // Delivers that intent to the stopped main screen and resumes it; the title must then show
        // the new circle's name.
        controller.newIntent(back).restart().resume();
        assertEquals("Family", ((TextView) main.findViewById(R.id.main_top_circles_layout)).getText().toString());
    }

    @Test
    public void createCircleChecks() {
        // A user without a subscription goes to billing first.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann", "");
        MyGroupsActivity groups = open(MyGroupsActivity.class, null);
        groups.findViewById(R.id.tv_create_circle).performClick();
        Intent billing = next(groups);
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals("from_create_circle", billing.getStringExtra("extra_from"));

        // Signing in again with three arguments replaces the account before the create screen is
        // opened directly.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        CreateCircleActivity create = open(CreateCircleActivity.class, null);
        // The empty-name check runs at once: the toast is asserted without waiting.
        create.findViewById(R.id.create_button).performClick();
        assertEquals(text(R.string.create_circle_name_empty), toast());
        // The server's circle limit is shown as such, and nothing is created.
        for (int i = 0; i < 10; i++) {
            // The ten circles are created on the server directly, not through the screen, which is
            // enough to trigger the limit message below.
            TestBackend.createCircle("u1", "Circle " + i);
        }
        ((EditText) create.findViewById(R.id.name_input)).setText("One more");
        create.findViewById(R.id.create_button).performClick();
        // The limit answer arrives asynchronously, so the toast is polled for first.
        Calls.waitFor(() -> text(R.string.max_circle_count).equals(toast()));
        assertEquals(text(R.string.max_circle_count), toast());
        assertEquals(10, server.circlesOf("u1").size());
        assertFalse(create.isFinishing());
    }

    @Test
    public void joinsCircleWithCode() {
        // signIn is used here, not signInApp, so u1 exists only on the backend to own the circle
        // and its code; the app then signs in as u2.
        TestBackend.signIn("u1", "Ann");
        String gid = TestBackend.createCircle("u1", "Family");
        String code = TestBackend.inviteCode("u1", gid);
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u2", "Bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        clickInCirclePopup(main, R.id.main_join_circle);
        InputCircleInvitationActivity input = open(InputCircleInvitationActivity.class, next(main));
        ((EditText) input.findViewById(R.id.code_input)).setText(code);
        // A valid code leads to JoinCircleActivity, which lists the circle's current members.
        input.findViewById(R.id.tv_invitation_code_submit).performClick();

        JoinCircleActivity join = open(JoinCircleActivity.class, next(input));
        GridView members = join.findViewById(R.id.gv_members);
        // Before u2 joins, only the creator is in the circle, so there is one tile.
        assertEquals(1, members.getAdapter().getCount());
        // getView is called on the adapter directly, so the check does not depend on the grid
        // having laid out its children.
        View member = members.getAdapter().getView(0, null, members);
        assertEquals("Ann", ((TextView) member.findViewById(R.id.name)).getText().toString());
        join.findViewById(R.id.btn_submit).performClick();

        Intent back = next(join);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("join", back.getStringExtra("new_circle_type"));
        assertTrue(server.membersOf(gid).contains("u2"));
        // After the join, the cached groups hold this circle first; main serves only as the
        // Context here.
        assertEquals(gid, DataManager.getInstance(main).getAllGroups().get(0).getGroupId());
    }

    @Test
    public void invitationCodeChecks() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u2", "Bob");
        InputCircleInvitationActivity input = open(InputCircleInvitationActivity.class, null);
        EditText code = input.findViewById(R.id.code_input);
        // A five-character code is rejected without waiting. The six-character code below is only
        // rejected after a server answer, which is why that one is awaited.
        code.setText("ABC12");
        input.findViewById(R.id.tv_invitation_code_submit).performClick();
        assertEquals(text(R.string.invalid_invitation_code), toast());
        // Clears the first toast, so the wait below can only end on the server's answer.
        ShadowToast.reset();
        code.setText("ZZZZZZ");
        input.findViewById(R.id.tv_invitation_code_submit).performClick();
        Calls.waitFor(() -> toast() != null);
        assertEquals(text(R.string.invalid_invitation_code), toast());
        // No screen was started for either rejected code.
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    @Test
    public void showsAndSharesInvitationCode() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        String gid = TestBackend.createCircle("u1", "Family");
        // Signing the app in again after the circle exists lets getAllGroups below return it, and
        // it is passed to the details screen as extra_group_info.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        GroupInfoBean circle = DataManager.getInstance(RuntimeEnvironment.getApplication()).getAllGroups().get(0);
        GroupMemberDetailsActivity details = open(GroupMemberDetailsActivity.class,
                new Intent().putExtra("extra_group_info", circle));
        details.findViewById(R.id.invitation_button).performClick();
        CreateInvitationCodeActivity screen = open(CreateInvitationCodeActivity.class, next(details));
        TextView shown = screen.findViewById(R.id.tv_code);
        Calls.waitFor(() -> shown.getText().length() > 0);
        String code = TestBackend.inviteCode("u1", gid);
        // The screen shows the code split after its third character, for example ABC123 as
        // ABC-123.
        assertEquals(code.substring(0, 3) + "-" + code.substring(3), shown.getText().toString());

        screen.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser, and the actual send intent is wrapped in its EXTRA_INTENT.
        Intent chooser = next(screen);
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the circle name, the raw code, and a link whose URL-encoded query
        // sets invite_code to that code.
        assertTrue(shared, shared.contains("Family") && shared.contains(code)
                && shared.contains("https://links.example/?link=https%3A%2F%2Fapp.example%2Findex%3Finvite_code%3D" + code));
    }

    /** The members' set button reads Edit, then Done while selecting, then Edit again. */
    @Test
    public void theMembersSetButtonNamesWhatItDoes() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        TestBackend.createCircle("u1", "Family");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        GroupInfoBean circle = DataManager.getInstance(RuntimeEnvironment.getApplication()).getAllGroups().get(0);
        // The details screen takes the circle from extra_group_info, read back from DataManager
        // after the second sign-in.
        TextView set = open(GroupMemberDetailsActivity.class, new Intent().putExtra("extra_group_info", circle))
                .findViewById(R.id.tv_set);
        assertEquals("Edit", set.getText().toString());
        set.performClick();
        assertEquals("Done", set.getText().toString());
        set.performClick();
        assertEquals("Edit", set.getText().toString());
    }

    @Test
    public void invitesContactByPushAndSms() {
        // Registers u2 as a phone-number user through the real sign-in request, so
        // ViewLocationActivity can find u2 by the number passed to it.
        SignInResponse response = new SignInResponse();
        Calls calls = new Calls();
        response.setListener(calls);
        new SignInRequest.Builder().setUid("u2").setUsername("Bob").setUuid("uuid-u2").setUserSource("Phone Number")
                .setUserNum("+16502530000").setReceipt("").build().execute(1, response);
        // Blocks until the response listener is called, so u2 exists before the screen looks the
        // number up.
        calls.await();
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        TestBackend.createCircle("u1", "Family");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        ViewLocationActivity screen = open(ViewLocationActivity.class,
                new Intent().putExtra("extra_phone_num", "+1 650-253-0000"));
        GridView circles = screen.findViewById(R.id.group_chooser);
        // Choosing a circle fetches that circle's invite code into the screen's inviteCode field,
        // which the waits read.
        circles.performItemClick(circles.getAdapter().getView(0, null, circles), 0, 0);
        Calls.waitFor(() -> screen.inviteCode != null);

        screen.findViewById(R.id.invite).performClick();
        // The invite menu is a DialogFragment tagged tag and appears asynchronously.
        Calls.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("tag") != null);
        DialogFragment menu = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag");
        menu.getDialog().findViewById(R.id.tvPush).performClick();
        Calls.waitFor(() -> !server.pushesTo("u2").isEmpty());
        String push = server.pushesTo("u2").get(0).get("body").getAsString();
        // The push body must carry the share_invite type and the URL-encoded invite_code with the
        // fetched code.
        assertTrue(push, push.contains("share_invite") && push.contains("invite_code%3D" + screen.inviteCode));

        // The menu is dismissed after the push, so it is awaited gone before being opened again.
        Calls.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("tag") == null);
        screen.findViewById(R.id.invite).performClick();
        // The same DialogFragment instance is shown again, so its dialog is awaited through the
        // saved reference.
        Calls.waitFor(() -> menu.getDialog() != null);
        // tvAddHumans starts an SMS compose intent, ACTION_SENDTO with the code in sms_body.
        menu.getDialog().findViewById(R.id.tvAddHumans).performClick();
        Intent sms = next(screen);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains(screen.inviteCode));
    }

    @Test
    public void theCircleChosenForAnInviteIsStillTheOneSharedAfterLeavingAndComingBack() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        TestBackend.createCircle("u1", "Family");
        TestBackend.createCircle("u1", "Work");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        // Choosing the circle that is not current makes the check fail if the choice falls back to
        // the current circle after the screen returns.
        String current = DataManager.getInstance(RuntimeEnvironment.getApplication()).getCurGroupInfo().getGroupId();
        ActivityController<ViewLocationActivity> controller = Robolectric.buildActivity(ViewLocationActivity.class,
                new Intent().putExtra("extra_phone_num", "+1 650-253-0000")).setup();
        ViewLocationActivity screen = controller.get();
        GridView circles = screen.findViewById(R.id.group_chooser);
        // Uses index 1 if item 0 is the current circle, otherwise 0; with two circles, that is
        // always the other one.
        int other = current.equals(((GroupInfoBean) circles.getAdapter().getItem(0)).getGroupId()) ? 1 : 0;
        String chosen = ((GroupInfoBean) circles.getAdapter().getItem(other)).getGroupName();
        circles.performItemClick(circles.getAdapter().getView(other, null, circles), other, other);
        Calls.waitFor(() -> screen.inviteCode != null);
        // off to another app and back
        controller.pause().stop().restart().start().resume();

        screen.findViewById(R.id.invite).performClick();
        Calls.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("tag") != null);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag")).getDialog().findViewById(R.id.tvAddHumans).performClick();
        String sms = next(screen).getStringExtra("sms_body");
        // The SMS body quotes the chosen circle's name and holds the code fetched for it.
        assertTrue(sms, sms.contains("\"" + chosen + "\"") && sms.contains(screen.inviteCode));
    }

    @Test
    public void leavesCircleFromMyGroups() {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        String family = TestBackend.createCircle("u1", "Family");
        TestBackend.createCircle("u1", "Work");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        MyGroupsActivity groups = open(MyGroupsActivity.class, null);
        ListView list = groups.findViewById(R.id.lv_groups);
        // Edit mode shows a delete icon on each row.
        groups.findViewById(R.id.tv_toggle_edit).performClick();
        // Newest circle first: Work, then Family.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Family", ((TextView) row.findViewById(R.id.tv_group_name)).getText().toString());
        // The delete icon opens a confirmation dialog, and tv_delete confirms leaving.
        row.findViewById(R.id.image_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();

        // Waiting on the adapter count lets the server call and the reload finish before the
        // checks.
        Calls.waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse(server.membersOf(family).contains("u1"));
        // The local cache drops the left circle too.
        assertEquals(1, DataManager.getInstance(groups).getAllGroups().size());
        assertEquals(2, list.getAdapter().getCount()); // Work and the footer
    }

    @Test
    public void removesMemberFromCircle() {
        // u2 exists only on the backend, to be added to u1's circle server-side.
        TestBackend.signIn("u2", "Bob");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        String gid = TestBackend.createCircle("u1", "Family");
        TestBackend.joinCircle("u1", gid, "u2");
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u1", "Ann");
        MyGroupsActivity groups = open(MyGroupsActivity.class, null);
        ((ListView) groups.findViewById(R.id.lv_groups)).performItemClick(null, 0, 0);
        // Clicking the first row opens that circle's details screen.
        GroupMemberDetailsActivity details = open(GroupMemberDetailsActivity.class, next(groups));
        ListView members = details.findViewById(R.id.memberList);
        // The adapter reports one row more than the two members, and row 1 is u2.
        Calls.waitFor(() -> members.getAdapter().getCount() == 3);
        View bob = members.getAdapter().getView(1, null, members);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.circle_name)).getText().toString());

        // tv_set switches the list to selection mode; row 1 is built again so its view reflects
        // that mode.
        details.findViewById(R.id.tv_set).performClick();
        bob = members.getAdapter().getView(1, null, members);
        // Checking a member asks for confirmation, and dialog_button_yes removes them on the
        // server.
        bob.findViewById(R.id.group_check_box).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_yes).performClick();
        Calls.waitFor(() -> members.getAdapter().getCount() == 2);
        assertEquals(java.util.List.of("u1"), server.membersOf(gid));
    }

    @Test
    public void onboardingLeadsToTutorialAndJoin() {
        TestBackend.signIn("u1", "Ann");
        String gid = TestBackend.createCircle("u1", "Family");
        String code = TestBackend.inviteCode("u1", gid);
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "u2", "Bob");
        RequestLocationPermissionActivity page = open(RequestLocationPermissionActivity.class, null);
        // Skipping the permission page leads to the tutorial screen.
        page.findViewById(R.id.tv_skip).performClick();
        CreateCircleTutorialActivity tutorial = open(CreateCircleTutorialActivity.class, next(page));
        ((EditText) tutorial.findViewById(R.id.code_input)).setText(code);
        // A code typed in the tutorial opens JoinCircleActivity with the code as
        // extra_invitation_code.
        tutorial.findViewById(R.id.submit_button).performClick();
        Intent join = next(tutorial);
        assertEquals(JoinCircleActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(code, join.getStringExtra("extra_invitation_code"));
        // Submitting the code also loads the circle's details as DataManager's current group
        // before the join is confirmed.
        assertEquals(gid, DataManager.getInstance(page).getCurGroupDetails().getGroupInfo().getGroupId());
    }
}
