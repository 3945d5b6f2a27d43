/*
 * Shows the invitation code for one group and lets the user share it. onCreate reads the group
 * from the intent extra "extra_group_info" and finishes at once if it is absent. Otherwise it
 * fills the views and asks the server for a code, sending the stored user's uid and the group id.
 * The callback parses the reply, keeps the code in inviteCode and shows it dash-formatted. The
 * share button later turns that code, the group name and the user name into a link and a share
 * text, and onDestroy cancels the request by its cancel sign.
 */
package family.locator.find.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.CreateInvitationCodeCallback;
import family.locator.find.net.CreateInvitationCodeRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.InviteCodeBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.DialogHelper;
import family.locator.find.util.InviteLinks;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import toast.support.compat.widget.ToastHelper;

public class CreateInvitationCodeActivity extends SwipeBackActivity implements View.OnClickListener {

    private View backButton;
    private View shareButton;
    private TextView groupNameText;
    private TextView inviteCodeText;

    private GroupInfoBean groupInfo;
    /**
     * Starts empty, so the share button reports a link error until a server reply has filled it.
     */
    private String inviteCode = "";

    // Shows the code with a dash after the third character, e.g. "ABC-DEF".
    private void formatInviteCode(String inviteCode) {
        // Stays empty for a null code or one of three characters or fewer, so "ABC" clears the
        // view instead of showing "ABC".
        String temp = "";
        if (!TextUtils.isEmpty(inviteCode) && inviteCode.length()>3) {
            char[] chars = inviteCode.toCharArray();
            if (chars != null) {
                for (int i = 0; i < chars.length; i++) {
                    temp += chars[i];

                    // Index 2 is the third character, so "ABCD" becomes "ABC-D"; the dash is never
                    // left trailing, because codes of length 3 are skipped above.
                    if(i==2){
                        temp += "-";
                    }

                }
            }
        }
        if (inviteCodeText != null) {
            inviteCodeText.setText(temp);
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.back_button);
        shareButton = findViewById(R.id.share_button);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        groupNameText = findViewById(R.id.tv_group_name);
        inviteCodeText = findViewById(R.id.tv_code);
        // groupInfo is already non-null here, because onCreate finishes before calling this when
        // it is missing; the check only falls back to an empty name.
        groupNameText.setText(getString(R.string.group_code_text, groupInfo!=null?groupInfo.getGroupName():""));
    }

    /**
     * Checks the network, then the group id, then the uid; each failure shows a toast and sends
     * nothing, and only after all three pass is progress shown and the request sent.
     */
    private void requestInviteCode() {
        boolean hasNetwork = NetworkUtils.isNetworkConnected(getApplicationContext());
        if (!hasNetwork) {
            ToastHelper.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        UserBean user = dataManager.getUserInfo();
        String uid = (user != null) ? user.getUid() : "";
        if (TextUtils.isEmpty(groupInfo.getGroupId())) {
            ToastHelper.makeText(this, getString(R.string.get_info_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(uid)){
            ToastHelper.makeText(this, getString(R.string.get_info_error), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();

        CreateInvitationCodeRequest.Builder builder = new CreateInvitationCodeRequest.Builder();
        builder.setUid(uid);
        builder.setGid(groupInfo.getGroupId());
        HttpTask task = builder.build();

        CreateInvitationCodeCallback callback = new CreateInvitationCodeCallback();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onResponse(int what, Response<String> response) {
                // Only dismisses the progress indicator; the reply body is handled in onMessage.
                dismissProgress();
            }

            @Override
            public void onMessage(String msg) {
                try {
                    // Skips all parsing and UI work once the screen is no longer active; progress
                    // is still dismissed in finally.
                    if(isActive()){
                        Gson gson = new Gson();
                        InviteCodeBean bean = gson.fromJson(msg, InviteCodeBean.class);
                        if (bean == null) {
                            ToastHelper.makeText(CreateInvitationCodeActivity.this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        // Any other ret leaves the screen open with no code shown and no toast.
                        if (bean.getRet() == 200) {
                            InviteCodeBean.InviteCodeData data = bean.getInviteCodeData();
                            // A 200 reply with no data or an empty code is treated like a failed
                            // connection and closes the screen.
                            if (data == null || inviteCodeText == null ||
                                    TextUtils.isEmpty(data.getInviteCode())) {
                                ToastHelper.makeText(CreateInvitationCodeActivity.this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }

                            inviteCode = data.getInviteCode();
                            formatInviteCode(inviteCode);
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON or any runtime error ends up here, showing a toast and
                    // closing the screen.
                    e.printStackTrace();
                    Logger.logError("exception : " + e.toString());
                    ToastHelper.makeText(CreateInvitationCodeActivity.this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
                    finish();
                }finally {
                    dismissProgress();
                }
            }
        });

        // Must match the sign cancelled in onDestroy, or a reply could still be handled after the
        // screen is gone.
        task.setCancelSign("CreateInvitationCode");
        task.execute(7, callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.share_button:
                {
                    DataManager dataManager = DataManager.getInstance(this);
                    UserBean user = dataManager.getUserInfo();
                    String userName = (user != null) ? user.getUserName() : "";
                    // A link needs the group name, a received code and the user's name.
                    if(TextUtils.isEmpty(groupInfo.getGroupName()) || TextUtils.isEmpty(inviteCode) || TextUtils.isEmpty(userName)){
                        // A missing user name takes priority: if both the name and the code are
                        // empty, the user-info message is shown.
                        int res = TextUtils.isEmpty(userName) ? R.string.get_user_info_error : R.string.get_link_error;
                        ToastHelper.makeText(this, res, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Progress stays visible until one of the two link callbacks dismisses it.
                    showProgress();
                    // Create the link.
                    InviteLinks.createInviteLink(inviteCode, groupInfo.getGroupName(), userName, new InviteLinks.LinkCallback() {

                        @Override
                        public void onLinkCreated(String inviteLink) {
                            // The share text combines the group name, the raw code without the
                            // dash, and the created link.
                            String text = getString(R.string.group_invite_text, groupInfo.getGroupName(), inviteCode, inviteLink);
                            DialogHelper.shareText(CreateInvitationCodeActivity.this, text);
                            dismissProgress();
                        }

                        @Override
                        public void onLinkError(String error) {
                            ToastHelper.makeText(CreateInvitationCodeActivity.this, R.string.get_link_error,
                                    Toast.LENGTH_SHORT).show();
                            dismissProgress();

                        }
                    });

                }
               break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_invitation_code);


        Intent intent = getIntent();
        if(intent != null){
            groupInfo = (GroupInfoBean)intent.getSerializableExtra("extra_group_info");
        }

        if(groupInfo == null){
            finish();
            return;
        }

        initViews();
        requestInviteCode();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending code request before teardown so its callback does not reach a
        // finished screen.
        HttpManager.getInstance().cancel("CreateInvitationCode");
        super.onDestroy();
        // Listeners are cleared so the views stop referencing this activity.
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }

    }

    @Override
    public void showProgress() {
        super.showProgress();
    }
}
