/*
 * Shows the members of the current group and, on submit, either signs the user in with an invite
 * code or joins that group. onCreate reads the current group from DataManager and the intent
 * extras; these extras choose the submit path in onClick and the analytics event names the four
 * track methods log. The invite-login path sends a sign-in request, stores the returned user and
 * groups in DataManager, then finishes, first opening profile editing if needed. The join path
 * checks a billing gate, sends a join request, saves the returned groups and opens MainActivity. A
 * progress dialog is shown just before each request and hidden in every callback branch.
 */
package family.locator.find.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.adapter.GroupMemberAdapter2;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.ExitTutorialEvent;
import family.locator.find.net.InviteLoginRequest;
import family.locator.find.net.InviteLoginResponse;
import family.locator.find.net.JoinCircleCallback;
import family.locator.find.net.JoinCircleRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.GroupsBean;
import family.locator.find.network.bean.SignInBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;
import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class JoinCircleActivity extends SwipeBackActivity implements View.OnClickListener {
    private View backButton;
    private View submitButton;
    /**
     * Starts as "" but onCreate replaces it with the intent extra, which is null when the extra is
     * absent; it is sent as the invite code in both requests.
     */
    private String inviteCode = "";
    /**
     * Source-page key; picks which extra per-source event the track methods log. Null or empty
     * means only the generic page events are logged.
     */
    private String fromPage = "";
    /**
     * Chooses the submit path in onClick: "type_invite_login" or "type_join_circle"; any other
     * value makes the submit button do nothing.
     */
    private String inviteType = "type_join_circle";
    private GridView memberGrid;
    private GroupMemberAdapter2 memberAdapter;
    /**
     * Snapshot of the current group, read once in onCreate; when null the grid gets a null list
     * and both submit paths stop with the invite_tips_8 toast.
     */
    private GroupDetailsBean.GroupDetailsData groupDetails;
    /**
     * Only adds the extra "invite_request_join_suc" event after a successful join.
     */
    private boolean fromInvitationLink = false;

    /**
     * Always logs the generic click event, then the first switch maps fromPage to an index 0 to 5
     * and the second logs that source's event, e.g. "setting" gives 2, which logs
     * "setting_join_circle_click". Called only on the join-circle path of onClick.
     */
    private void trackJoinClick() {
        EventLogger.logEvent(getApplicationContext(), "join_circle_page_click");

        // Needed before the switch: switching on a null String throws NullPointerException, and
        // fromPage can be null.
        if (TextUtils.isEmpty(fromPage)) {
            return;
        }

        // This start value matches no case below, so an unrecognised fromPage reaches default and
        // logs nothing more.
        char c = 65535;
        switch (fromPage) {
            case "all_groups":
                c = 3;
                break;
            case "main_menu":
                c = 1;
                break;
            case "setting":
                c = 2;
                break;
            case "main_guide":
                c = 5;
                break;
            case "main_pop":
                c = 0;
                break;
            case "tutorial":
                c = 4;
                break;
        }
        switch (c) {
            case 0:
                EventLogger.logEvent(getApplicationContext(), "main_pop_join_circle_click");
                return;
            case 1:
                EventLogger.logEvent(getApplicationContext(), "main_menu_join_circle_click");
                return;
            case 2:
                EventLogger.logEvent(getApplicationContext(), "setting_join_circle_click");
                return;
            case 3:
                EventLogger.logEvent(getApplicationContext(), "my_groups_join_circle_click");
                return;
            case 4:
                EventLogger.logEvent(getApplicationContext(), "tutorial_join_circle_click");
                return;
            case 5:
                EventLogger.logEvent(getApplicationContext(), "guide_join_circle_click");
                return;
            default:
                return;
        }
    }

    /**
     * Same fromPage mapping as trackJoinClick with "_fail" names; called from each join failure
     * branch: a non-200 ret, a parse exception and onResponse.
     */
    private void trackJoinFail() {
        EventLogger.logEvent(getApplicationContext(), "join_circle_page_fail");

        if (TextUtils.isEmpty(fromPage)) {
            return;
        }

        char c = 65535;
        switch (fromPage) {
            case "all_groups":
                c = 3;
                break;
            case "main_menu":
                c = 1;
                break;
            case "setting":
                c = 2;
                break;
            case "main_guide":
                c = 5;
                break;
            case "main_pop":
                c = 0;
                break;
            case "tutorial":
                c = 4;
                break;
        }
        switch (c) {
            case 0:
                EventLogger.logEvent(getApplicationContext(), "main_pop_join_circle_fail");
                return;
            case 1:
                EventLogger.logEvent(getApplicationContext(), "main_menu_join_circle_fail");
                return;
            case 2:
                EventLogger.logEvent(getApplicationContext(), "setting_join_circle_fail");
                return;
            case 3:
                EventLogger.logEvent(getApplicationContext(), "my_groups_join_circle_fail");
                return;
            case 4:
                EventLogger.logEvent(getApplicationContext(), "tutorial_join_circle_fail");
                return;
            case 5:
                EventLogger.logEvent(getApplicationContext(), "guide_join_circle_fail");
                return;
            default:
                return;
        }
    }

    /**
     * Same mapping with "_suc" names; called only after a ret of 200 and after the returned groups
     * are saved.
     */
    private void trackJoinSuccess() {
        EventLogger.logEvent(getApplicationContext(), "join_circle_page_suc");

        if (TextUtils.isEmpty(fromPage)) {
            return;
        }

        char c = 65535;
        switch (fromPage) {
            case "all_groups":
                c = 3;
                break;
            case "main_menu":
                c = 1;
                break;
            case "setting":
                c = 2;
                break;
            case "main_guide":
                c = 5;
                break;
            case "main_pop":
                c = 0;
                break;
            case "tutorial":
                c = 4;
                break;
        }
        switch (c) {
            case 0:
                EventLogger.logEvent(getApplicationContext(), "main_pop_join_circle_suc");
                return;
            case 1:
                EventLogger.logEvent(getApplicationContext(), "main_menu_join_circle_suc");
                return;
            case 2:
                EventLogger.logEvent(getApplicationContext(), "setting_join_circle_suc");
                return;
            case 3:
                EventLogger.logEvent(getApplicationContext(), "my_groups_join_circle_suc");
                return;
            case 4:
                EventLogger.logEvent(getApplicationContext(), "tutorial_join_circle_suc");
                return;
            case 5:
                EventLogger.logEvent(getApplicationContext(), "guide_join_circle_suc");
                return;
            default:
                return;
        }
    }

    /**
     * Same mapping with "_show" names; called once at the end of onCreate, after fromPage has been
     * read from the intent.
     */
    private void trackJoinShow() {
        EventLogger.logEvent(getApplicationContext(), "join_circle_page_show");

        if (TextUtils.isEmpty(fromPage)) {
            return;
        }

        char c = 65535;
        switch (fromPage) {
            case "all_groups":
                c = 3;
                break;
            case "main_menu":
                c = 1;
                break;
            case "setting":
                c = 2;
                break;
            case "main_guide":
                c = 5;
                break;
            case "main_pop":
                c = 0;
                break;
            case "tutorial":
                c = 4;
                break;
        }
        switch (c) {
            case 0:
                EventLogger.logEvent(getApplicationContext(), "main_pop_join_circle_show");
                return;
            case 1:
                EventLogger.logEvent(getApplicationContext(), "main_menu_join_circle_show");
                return;
            case 2:
                EventLogger.logEvent(getApplicationContext(), "setting_join_circle_show");
                return;
            case 3:
                EventLogger.logEvent(getApplicationContext(), "my_groups_join_circle_show");
                return;
            case 4:
                EventLogger.logEvent(getApplicationContext(), "tutorial_join_circle_show");
                return;
            case 5:
                EventLogger.logEvent(getApplicationContext(), "guide_join_circle_show");
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_circle);
        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        // Read before initViews, because the member grid's adapter is built from it.
        groupDetails = dataManager.getCurGroupDetails();
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null for a missing extra, so these can turn the "" defaults
            // into null.
            inviteCode = intent.getStringExtra("extra_invitation_code");
            fromPage = intent.getStringExtra("extra_from");
            inviteType = intent.getStringExtra("extra_type");
            // A missing or empty type makes the screen behave as a join-circle screen.
            if (TextUtils.isEmpty(inviteType)) {
                inviteType = "type_join_circle";
            }

            fromInvitationLink = intent.getBooleanExtra("from_invitation_link_extra", false);
        }

        // Order matters: initViews needs groupDetails, and trackJoinShow needs fromPage set above.
        initViews();
        trackJoinShow();
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        submitButton = findViewById(R.id.btn_submit);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        memberGrid = findViewById(R.id.gv_members);
        // Passes the member list, or null when there is no current group.
        memberAdapter = new GroupMemberAdapter2(getApplicationContext(), groupDetails != null ? groupDetails.getGroupUsersInfo() : null);
        memberGrid.setAdapter(memberAdapter);
    }

    /**
     * Runs after a successful invite login, once user and group data are saved, so needEditProfile
     * sees the new account.
     */
    private void onLoginComplete() {
        DataManager dataManager = DataManager.getInstance(getApplicationContext());

        // 提交资料页
        if (dataManager.needEditProfile()) {
            pauseApp();
            openEditProfile();
        }
        // Finishes whether or not the profile editor was started; the editor is started first so
        // it opens from this screen.
        finish();
    }

    /**
     * True only when the group has at least 3 members, at least 3 of them flagged special, the app
     * is not the free flavor and the user is not premium. Example: 4 members with 3 special on a
     * paid flavor for a non-premium user gives true, so onClick shows a toast and opens billing
     * instead of joining.
     */
    private boolean shouldShowBilling() {
        ArrayList<GroupUserBean> list = groupDetails != null ? groupDetails.getGroupUsersInfo() : null;

        // With fewer than 3 members the special count cannot reach 3, so the loop is skipped.
        if (list == null || list.size() < 3) {
            return false;
        }

        int count = 0;
        for (GroupUserBean item : list) {
            if (item.getUserInfo().isSpecial()) {
                ++count;
            }
        }

        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        return !dataManager.isFreeFlavor()
                && !AppFlavorUtils.isPremiumUser(getApplicationContext())
                && count >= 3;
    }

    private void openEditProfile() {
        Intent intent = new Intent(JoinCircleActivity.this, EditProfileActivity.class);
        startActivity(intent);
    }

    private void openBilling(String from) {
        Intent intent = new Intent(JoinCircleActivity.this, BillingActivity.class);
        intent.putExtra("extra_from", from);
        startActivity(intent);
    }

    /**
     * Each check below that fails shows a toast and returns before any request or progress dialog.
     * The request carries the bind id as both uid and uuid, the dev_phone string as username, and
     * the stored subscription receipt.
     */
    private void submitInviteLogin() {
        if (!NetworkUtils.isNetworkConnected(this.getApplicationContext())) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.network_error),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (groupDetails == null) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.invite_tips_8),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        GroupInfoBean group = groupDetails.getGroupInfo();

        if (group == null) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.invite_tips_8),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        String groupId = group.getGroupId();

        if (TextUtils.isEmpty(groupId)) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.invite_tips_8),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        // An empty bind id shows the invite_fail_upper_limit text and sends nothing.
        String userId = dataManager.getBindId();

        if (TextUtils.isEmpty(userId)) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.invite_fail_upper_limit),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        String purchaseJson = dataManager.getSubReceipt();
        // Shown only after all checks pass, so no early return leaves the dialog open.
        showProgress();

        InviteLoginRequest.Builder builder = new InviteLoginRequest.Builder();
        builder.setUid(userId);
        builder.setUsername(getString(R.string.dev_phone));
        builder.setGid(groupId);
        builder.setInviteCode(inviteCode);
        builder.setUuid(userId);
        builder.setReceipt(purchaseJson);

        HttpTask task = builder.build();
        InviteLoginResponse response = new InviteLoginResponse();
        response.setListener(new ResponseCallback() {

            @Override
            public void onMessage(String s) {
                try {
                    Gson gson = new Gson();
                    SignInBean signInInfo = gson.fromJson(s, SignInBean.class);
                    // Only 10212 and 200 are handled; other ret values show nothing and only the
                    // finally block hides the progress.
                    int ret = signInInfo.getRet();

                    // 达到上限
                    if (ret == 10212) {
                        // log event
                        EventLogger.logEvent(getApplicationContext(), "inv_code_enter_upper_limit");

                        // Progress is also dismissed in the finally block below, so it is hidden
                        // twice on this branch.
                        dismissProgress();
                        // Besides the toast, this clears the stored user info and default prefs.
                        showErrorAndReset(getString(R.string.invite_fail_upper_limit));
                    } else if (ret == 200) {
                        // log event
                        EventLogger.logEvent(getApplicationContext(), "inv_code_enter_success");

                        SignInBean.DataBean signInData = signInInfo.getData();
                        // differenceUser is true when authenticationUser rejects the returned uid;
                        // the old account's data is then cleared before the new user is saved, so
                        // the two accounts' data do not mix.
                        boolean differenceUser = !DataManager.getInstance(getApplicationContext())
                                .authenticationUser(signInData.getUserInfo().getUid());

                        if (differenceUser) {
                            DataManager.getInstance(getApplicationContext()).clearUserData();
                        }

                        // New-user flag, user and groups are all saved before onLoginComplete,
                        // which reads the profile state.
                        DataManager.getInstance(getApplicationContext()).setNewUser(signInData.isIsNewUser());
                        DataManager.getInstance(getApplicationContext()).saveUserBean(signInData.getUserInfo());
                        DataManager.getInstance(getApplicationContext()).saveGroups(signInData.getGroupsInfo());
                        onLoginComplete();
                    }
                } catch (Exception error) {
                    // Any exception, such as malformed JSON or a missing data block, clears prefs
                    // and shows the login-failed toast.
                    error.printStackTrace();
                    showErrorAndReset(getString(R.string.invite_login_failed_tips));
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int i, Response<String> response) {
                // Handled here as a failure: hides progress, clears prefs and shows the
                // login-failed toast.
                dismissProgress();
                showErrorAndReset(getString(R.string.invite_login_failed_tips));
            }
        });
        // No cancel sign is set on this task, so the cancel by "JoinCircle_1" in onDestroy does
        // not reach it.
        task.execute(33, response);
    }

    /**
     * Same network and group checks as submitInviteLogin, but the user id comes from the stored
     * UserBean rather than the bind id; a missing user gives the bottom_join_tips_1 toast.
     */
    private void submitJoinCircle() {
        if (!NetworkUtils.isNetworkConnected(this.getApplicationContext())) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.network_error),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (groupDetails == null) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.invite_tips_8),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        GroupInfoBean group = groupDetails.getGroupInfo();

        if (group == null) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.invite_tips_8),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        UserBean userInfo = dataManager.getUserInfo();
        // A null UserBean yields "", which the empty check below rejects.
        String userId = userInfo != null ? userInfo.getUid() : "";
        String groupId = group.getGroupId();

        if (TextUtils.isEmpty(userId)) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.bottom_join_tips_1),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (TextUtils.isEmpty(groupId)) {
            ToastHelper.makeText(
                    JoinCircleActivity.this,
                    getString(R.string.invite_tips_8),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Shown only once every check has passed.
        showProgress();

        JoinCircleRequest.Builder builder = new JoinCircleRequest.Builder();
        builder.setUid(userId);
        builder.setGid(groupId);
        builder.setInviteCode(inviteCode);

        HttpTask task = builder.build();
        JoinCircleCallback callback = new JoinCircleCallback();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    // ret is read with JSONObject first; the full Gson parse into GroupsBean
                    // happens only for 200.
                    int ret = object.getInt("ret");

                    if (ret == 200) {
                        Gson gson = new Gson();
                        GroupsBean joinCircleInfo = gson.fromJson(s, GroupsBean.class);
                        // Groups are saved before entering the main screen, so it starts with the
                        // joined circle already stored.
                        DataManager.getInstance(getApplicationContext()).saveGroups(joinCircleInfo.getData());

                        trackJoinSuccess();
                        if (fromInvitationLink) {
                            EventLogger.logEvent(JoinCircleActivity.this, "invite_request_join_suc");
                        }

                        ToastHelper.makeText(
                                JoinCircleActivity.this,
                                getString(R.string.circle_management_tips_14),
                                Toast.LENGTH_SHORT
                        ).show();

                        // Starts MainActivity and finishes; the finally block still hides the
                        // progress.
                        enterMainScreen(group);
                    } else {
                        // Maps each known ret code to its own message (10402 invite_fail_3, 10201
                        // invite_fail_2, 10210 invite_fail_upper_limit1, 10207 invite_fail_1 shown
                        // long); any other code shows circle_management_tips_15.
                        dismissProgress();
                        trackJoinFail();
                        Toast toast;

                        if (ret == 10402) {
                            toast = ToastHelper.makeText(
                                    JoinCircleActivity.this,
                                    getString(R.string.invite_fail_3),
                                    Toast.LENGTH_SHORT
                            );
                        } else if (ret == 10201) {
                            toast = ToastHelper.makeText(
                                    JoinCircleActivity.this,
                                    getString(R.string.invite_fail_2),
                                    Toast.LENGTH_SHORT
                            );
                        } else if (ret == 10210) {
                            toast = ToastHelper.makeText(
                                    JoinCircleActivity.this,
                                    getString(R.string.invite_fail_upper_limit1),
                                    Toast.LENGTH_SHORT
                            );
                        } else if (ret == 10207) {
                            toast = ToastHelper.makeText(
                                    JoinCircleActivity.this,
                                    getString(R.string.invite_fail_1),
                                    Toast.LENGTH_LONG
                            );
                        } else {
                            toast = ToastHelper.makeText(
                                    JoinCircleActivity.this,
                                    getString(R.string.circle_management_tips_15),
                                    Toast.LENGTH_SHORT
                            );
                        }

                        toast.show();

                    }
                } catch (Exception error) {
                    // A parse failure counts as a join failure: logs the fail events and shows the
                    // generic message.
                    error.printStackTrace();
                    trackJoinFail();
                    ToastHelper.makeText(
                            JoinCircleActivity.this,
                            getString(R.string.circle_management_tips_15),
                            Toast.LENGTH_SHORT
                    ).show();
                } finally {
                    // Runs for every branch, so the progress dialog never stays up after a reply.
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int i, Response<String> response) {
                // Handled as a failure: generic message, progress hidden and fail events logged.
                ToastHelper.makeText(
                        JoinCircleActivity.this,
                        getString(R.string.circle_management_tips_15),
                        Toast.LENGTH_SHORT
                ).show();
                dismissProgress();
                trackJoinFail();
            }
        });

        // This tag is the one onDestroy cancels through HttpManager.
        task.setCancelSign("JoinCircle_1");
        task.execute(9, callback);
    }

    private void enterMainScreen(GroupInfoBean group) {
        // Posts an ExitTutorialEvent on the default EventBus before the main screen opens.
        EventBus.getDefault().post(new ExitTutorialEvent());

        Intent intent = new Intent(JoinCircleActivity.this, MainActivity.class);
        // Flags a newly joined circle for MainActivity, passing the group and the type "join".
        intent.putExtra("new_circle", true);
        intent.putExtra("new_circle_info", group);
        intent.putExtra("new_circle_type", "join");
        startActivity(intent);
        finish();
    }

    /**
     * Used only by the invite-login path: clears stored prefs, then shows the message.
     */
    private void showErrorAndReset(String msg) {
        clearCachedData();
        ToastHelper.makeText(
                JoinCircleActivity.this,
                msg,
                Toast.LENGTH_SHORT
        ).show();
    }

    private void clearCachedData() {
        PrefsHelper.clearUserInfo(getApplicationContext());
        PrefsHelper.clearDefault(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_submit: {
                // The invite-login path skips click tracking and the billing gate.
                if (TextUtils.equals(inviteType, "type_invite_login")) {
                    submitInviteLogin();
                } else if (TextUtils.equals(inviteType, "type_join_circle")) {
                    trackJoinClick();
                    // When the gate holds, the toast and billing screen replace the join request
                    // entirely.
                    if (shouldShowBilling()) {
                        ToastHelper.makeText(
                                JoinCircleActivity.this,
                                getString(R.string.invite_fail_upper_limit),
                                Toast.LENGTH_SHORT
                        ).show();
                        openBilling("from_join_circle");
                    } else {
                        submitJoinCircle();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels by the same tag set in submitJoinCircle before the activity is torn down.
        HttpManager.getInstance().cancel("JoinCircle_1");
        super.onDestroy();
        // Listeners are detached so the views no longer hold this activity as listener.
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (submitButton != null) {
            submitButton.setOnClickListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
