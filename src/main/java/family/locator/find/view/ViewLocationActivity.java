/*
 * Lets a signed-in user pick one of their circles from a grid and send an invitation to it, or
 * create a new circle. Tapping a circle stores it and requests an invite code. The invite button
 * opens a share menu whose handler checks the user, circle and code, shows progress and asks
 * InviteLinks for a link; InviteShareCallback then sends it by SMS, share sheet or sendInvitePush.
 * The inviteCode field is shared with that callback, and newGroup, filled from the create-circle
 * result, makes leaving the screen open MainActivity with the new circle. Creating and inviting
 * both send non-premium users to billing.
 */
package family.locator.find.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.adapter.GroupChooserAdapter;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.event.ExitTutorialEvent;
import family.locator.find.net.CreateInvitationCodeCallback;
import family.locator.find.net.CreateInvitationCodeRequest;
import family.locator.find.net.InvitePushCallback;
import family.locator.find.net.InvitePushRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.InviteCodeBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.BottomMenuDialogFragment;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.InviteLinks;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PhoneUtils;

import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ViewLocationActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Code for the selected circle, read by InviteShareCallback when the message is built. It is
     * null while a request is pending or after a failed one.
     */
    String inviteCode;
    private View closeButton;
    private View createCircleButton;
    private View inviteButton;

    private View emptyView;

    private GridView groupGrid;

    private GroupChooserAdapter groupAdapter;

    private ArrayList<GroupInfoBean> groups;
    /**
     * The circle tapped on this screen; it takes precedence over the current group when the grid
     * is refreshed.
     */
    private GroupInfoBean selectedGroup;
    private BottomMenuDialogFragment menuDialog;

    private void openCreateCircle() {
        Intent intent = new Intent(this, CreateCircleActivity.class);
        // Request code 1 is what onActivityResult checks to pick up the new circle.
        intent.putExtra("extra_from", "contact_location");
        startActivityForResult(intent, 1);
    }

    private void openBilling(String from) {
        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("extra_from", from);
        startActivity(intent);
    }

    /**
     * Runs on every resume, so circles created elsewhere show up. A null or empty list hides the
     * grid and shows the empty picture. The adapter keeps the circle picked here, or else gets the
     * current group, as its selection before the new list.
     */
    private void refreshGroups() {
        groups = DataManager.getInstance(getApplicationContext()).getAllGroups();
        if (groups == null || groups.size() == 0) {
            groupGrid.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            groupGrid.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (groupAdapter != null) {
            groupAdapter.setSelectedGroup(selectedGroup != null ? selectedGroup
                    : DataManager.getInstance(getApplicationContext()).getCurGroupInfo());
            groupAdapter.setGroups(groups);
        }
    }

    private void requestInviteCode(String groupId) {
        // Cleared first so a code for a previously tapped circle is never used while this request
        // runs or if it fails.
        inviteCode = null;
        UserBean userBean = DataManager.getInstance(getApplicationContext()).getUserInfo();
        // Without a signed-in uid no request is sent, and inviteCode stays null.
        String uid = userBean != null ? userBean.getUid() : "";
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        CreateInvitationCodeRequest.Builder ab = new CreateInvitationCodeRequest.Builder();
        ab.setUid(uid);
        ab.setGid(groupId);
        HttpTask request = ab.build();
        CreateInvitationCodeCallback callback = new CreateInvitationCodeCallback();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String data) {
                try {
                    // Progress is hidden before anything else, even when the reply is then
                    // ignored.
                    dismissProgress();
                    // Replies that arrive after isActive turns false are dropped.
                    if (!isActive()) {
                        return;
                    }

                    Gson gson = new Gson();
                    InviteCodeBean result = gson.fromJson(data, InviteCodeBean.class);
                    if (result == null) {
                        return;
                    }
                    int status = result.getRet();
                    // Only ret 200 with a non-empty code for the still selected circle sets
                    // inviteCode. Any other reply leaves it null, and the share menu will ask for
                    // a new code.
                    GroupInfoBean current = groupAdapter.getSelectedGroup();
                    if (status == 200 && current != null && TextUtils.equals(groupId, current.getGroupId())) {
                        InviteCodeBean.InviteCodeData data1 = result.getInviteCodeData();
                        if (data1 != null && !TextUtils.isEmpty(data1.getInviteCode())) {
                            inviteCode = data1.getInviteCode();
                        }
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                    Logger.logError("exception : " + er.toString());
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> data) {
            }
        });

        // This sign lets onDestroy cancel the request.
        request.setCancelSign("ViewLocationActivity");
        request.execute(7, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the create-circle request, code 1, with RESULT_OK and data, sets newGroup; any
        // other result leaves the earlier value.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    newGroup = (GroupInfoBean) data.getSerializableExtra("newGroupInfo");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back press or by the back button behaves the same way: MainActivity is opened
        // only when a circle was created here, and this screen finishes either way.
        openMainWithNewCircle();
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            openMainWithNewCircle();
            finish();
        } else if (id == R.id.create_circle) {
            // Non-premium users go to billing with the from_create_circle source, both when
            // creating and when inviting.
            if (AppFlavorUtils.isPremiumUser(this)) {
                openCreateCircle();
            } else {
                openBilling("from_create_circle");
            }
        } else if (id == R.id.invite) {
            if (!AppFlavorUtils.isPremiumUser(this)) {
                openBilling("from_create_circle");
                return;
            }
            // The adapter's selection can be null when neither a tapped circle nor a current group
            // was given to it.
            if (groupAdapter.getSelectedGroup() == null) {
                ToastHelper.makeText(this, R.string.select_a_circle, Toast.LENGTH_SHORT).show();
                return;
            }

            if (menuDialog == null) {
                setupShareMenu();
            }
            menuDialog.show(getSupportFragmentManager(), "tag");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        bindViews();
        setupShareMenu();
    }

    @Override
    protected void onDestroy() {
        // Cancels any invite-code and invite-push requests still tagged with the signs set in
        // requestInviteCode and sendInvitePush.
        HttpManager.getInstance().cancel("ViewLocationActivity");
        HttpManager.getInstance().cancel("send_invite_push_cancel_sign");
        super.onDestroy();
        // Listeners are detached so the views stop referring to this activity.
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        if (createCircleButton != null) {
            createCircleButton.setOnClickListener(null);
        }
        if (inviteButton != null) {
            inviteButton.setOnClickListener(null);
        }
        if (groupGrid != null) {
            groupGrid.setOnItemClickListener(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (groupAdapter == null) {
            return;
        }

        // Stored in both this field and the adapter. refreshGroups on the next resume hands
        // selectedGroup back to the adapter, so the pick survives the refresh.
        selectedGroup = (GroupInfoBean) groupAdapter.getItem(position);
        groupAdapter.setSelectedGroup(selectedGroup);
        // Each tap asks for a fresh code for that circle, clearing the old one first.
        requestInviteCode(selectedGroup.getGroupId());
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate runs first, so groupAdapter and the grid exist by the time the list is reloaded
        // here.
        refreshGroups();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the DataManager listener when the screen is no longer visible.
        DataManager.getInstance(getApplicationContext()).setListener(null);
    }

    /**
     * Sends the invite link to the chosen contact as a push
     */
    final void sendInvitePush(String link, String uid, String gid, String phoneNum, String email) {
        // Each early return hides the progress that the share menu showed, because no server reply
        // will come to hide it.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            dismissProgress();
            return;
        }

        String formattedNumber = PhoneUtils.formatPhoneNumber(this, phoneNum);
        // Either a formattable phone number or an email is enough, and both are sent. For example,
        // an unformattable number with an email still sends, with no usable number.
        if (TextUtils.isEmpty(formattedNumber) && TextUtils.isEmpty(email)) {
            ToastHelper.makeText(this, R.string.invalid_phone_number, Toast.LENGTH_SHORT).show();
            dismissProgress();
            return;
        }

        Logger.logDebug("formattedNumber:" + formattedNumber);

        InvitePushRequest.Builder requestBuilder = new InvitePushRequest.Builder();
        requestBuilder.setUid(uid);
        requestBuilder.setGid(gid);
        requestBuilder.setInviteUrl(link);
        requestBuilder.setUserMail(email);
        requestBuilder.setUserNum(formattedNumber);
        requestBuilder.setType(0);
        HttpTask request = requestBuilder.build();
        // The sign lets onDestroy cancel a push still in flight.
        request.setCancelSign("send_invite_push_cancel_sign");
        request.execute(35, createInvitePushRequest());
    }

    private GroupInfoBean newGroup;

    private void openMainWithNewCircle() {
        // Does nothing unless a circle was created through openCreateCircle.
        if (newGroup == null) {
            return;
        }

        // Posts ExitTutorialEvent first, then opens MainActivity with the new circle and the
        // create type in its extras.
        EventBus.getDefault().post(new ExitTutorialEvent());
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("new_circle", true);
        intent.putExtra("new_circle_info", newGroup);
        intent.putExtra("new_circle_type", "create");
        startActivity(intent);
    }

    /**
     * Builds the reply handler for sendInvitePush; every path through onMessage and onResponse
     * hides the progress.
     */
    private InvitePushCallback createInvitePushRequest() {
        InvitePushCallback callback = new InvitePushCallback();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    int ret = json.getInt("ret");
                    Toast t;
                    // ret 200 counts as sent and is logged as an event, and 10215 shows the
                    // session-expired message. Any other ret, or a reply that is not JSON with an
                    // int ret, shows operation failed.
                    if (200 == ret) {
                        EventLogger.logEvent(ViewLocationActivity.this, "invite_request_send_push_suc");
                        t = ToastHelper.makeText(ViewLocationActivity.this, R.string.have_sent_share_request, Toast.LENGTH_SHORT);
                    } else if (10215 == ret) {
                        t = ToastHelper.makeText(ViewLocationActivity.this, R.string.session_expired, Toast.LENGTH_SHORT);
                    } else {
                        t = ToastHelper.makeText(ViewLocationActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
                    }
                    t.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.makeText(ViewLocationActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> data) {
                dismissProgress();
            }
        });
        return callback;

    }

    private void setupShareMenu() {
        // Phone and email come from the launching intent and are read once, when the menu is
        // built; the menu is told whether either of them is present.
        String phone = getIntent().getStringExtra("extra_phone_num");
        String email = getIntent().getStringExtra("email");
        menuDialog = BottomMenuDialogFragment.newInstance(!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(email), option -> {
            UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
            GroupInfoBean group = groupAdapter.getSelectedGroup();
            // Checks run in order: a signed-in user, then a selected circle with an id, then an
            // invite code. Each failure shows a toast and sends nothing.
            if (user == null || TextUtils.isEmpty(user.getUid())) {
                ToastHelper.makeText(this, getString(R.string.unsigned_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            if (group == null || TextUtils.isEmpty(group.getGroupId())) {
                ToastHelper.makeText(this, getString(R.string.select_one_circle), Toast.LENGTH_SHORT).show();
                return;
            }

            // With no code yet, a new request is sent, and the user has to pick the option again
            // once the code arrives.
            if (TextUtils.isEmpty(inviteCode)) {
                ToastHelper.makeText(this, getString(R.string.invite_code), Toast.LENGTH_SHORT).show();
                requestInviteCode(group.getGroupId());
                return;
            }

            // Progress shown here is hidden later by InviteShareCallback, or by sendInvitePush and
            // its reply handler.
            showProgress();
            InviteLinks.createInviteLink(inviteCode, group.getGroupName(), user.getUserName(),
                    new InviteShareCallback(ViewLocationActivity.this, group, option, phone, user, email));
        });
    }

    private void bindViews() {
        closeButton = findViewById(R.id.back);
        createCircleButton = findViewById(R.id.create_circle);
        inviteButton = findViewById(R.id.invite);
        closeButton.setOnClickListener(this);
        createCircleButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);

        emptyView = findViewById(R.id.new_circle_pic);
        groupGrid = findViewById(R.id.group_chooser);
        // The adapter is created here before onResume fills it, so refreshGroups and onItemClick
        // find it set.
        groupAdapter = new GroupChooserAdapter(getApplicationContext());
        groupGrid.setAdapter(groupAdapter);
        groupGrid.setOnItemClickListener(this);
    }
}
