/*
 * Lists the members of one group, passed in through the extra_group_info Intent extra; without
 * that extra the screen closes at once. Members come from DataManager's cache: the current group's
 * details when the ids match, otherwise a per-group entry. A circle-members request is sent only
 * when that cache is empty. Tapping a member who shares location stores that member in DataManager
 * and opens LocationDetailActivity, while the title-bar toggle flips the adapter's select mode,
 * which also blocks taps. The footer button opens the invitation screen for subscribers and
 * billing for everyone else.
 */
package family.locator.find.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.adapter.GroupMemberAdapter;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.GetCircleMembersRequest;
import family.locator.find.net.GetCircleMembersResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpTask;
import family.locator.find.http.request.HttpManager;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.NetworkUtils;
import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;

public class GroupMemberDetailsActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tags that onDestroy hands to HttpManager to cancel pending requests.
     */
    private static final String TAG_REQUEST_ALL_GROUP_DETAILS = "RequestAllGroupDetails";
    private static final String TAG_DELETE_MEMBER = "DeleteMember";

    // 当前群组详情
    private GroupInfoBean groupInfo;
    // 返回
    private View backButton;

    private TextView groupNameView;
    private TextView shareToggleView;
    private ListView memberList;

    /**
     * Built for the current group id. It receives its list only through showMembers, and its
     * update listener sets this activity's result to RESULT_OK.
     */
    private GroupMemberAdapter memberAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_details);

        // Without the group extra the screen finishes before any view is set up. Past this point
        // groupInfo is non-null for the rest of the activity's life.
        Intent intent = getIntent();
        if (null != intent) {
            groupInfo = (GroupInfoBean) intent.getSerializableExtra("extra_group_info");
        }
        if (null == groupInfo) {
            finish();
            return;
        }

        initViews();
        // 校验是否还是之前的界面
        GroupInfoBean global_groupInfo = DataManager.getInstance(getApplicationContext()).getCurGroupInfo();
        GroupDetailsBean.GroupDetailsData groupDetailsData = null;
        // Ids are compared with TextUtils.equals, so two null ids count as the same group.
        // Example: current group g1 with extra g1 reads the current details; extra g2 reads the
        // cached details stored for g2.
        if (null != global_groupInfo && TextUtils.equals(global_groupInfo.getGroupId(), groupInfo.getGroupId())) {
            groupDetailsData = DataManager.getInstance(getApplicationContext()).getCurGroupDetails();
        } else {
            groupDetailsData = DataManager.getInstance(getApplicationContext()).getGroupDetails(groupInfo.getGroupId());
        }
        // Any cached data, even an empty member list, suppresses the network load. Nothing else on
        // this screen loads the list again.
        if (null != groupDetailsData) {
            showMembers(groupDetailsData.getGroupUsersInfo());
        } else {
            loadGroupDetails();
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.ib_back);
        shareToggleView = findViewById(R.id.tv_set);
        backButton.setOnClickListener(this);
        shareToggleView.setOnClickListener(this);

        // 群名称
        groupNameView = findViewById(R.id.title);
        String groupName = null != groupInfo ? groupInfo.getGroupName() : "";
        groupNameView.setText(groupName);

        memberList = findViewById(R.id.memberList);
        // The footer is inflated with the application context and added before setAdapter, which
        // older Android versions require for ListView footers.
        View footerView = View.inflate(getApplicationContext(), R.layout.group_members_footer, null);
        if (null != footerView) {
            View invitationButton = footerView.findViewById(R.id.invitation_button);
            invitationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-subscribers go to billing, tagged from_join_circle, instead of the
                    // invitation screen.
                    if (!DataManager.getInstance(getApplicationContext()).isSubState()) {
                        startBillingActivity();
                        return;
                    }
                    openInvitationCode();
                }
            });
            memberList.addFooterView(footerView);
        }
        String groupId = null != groupInfo ? groupInfo.getGroupId() : "";
        memberAdapter = new GroupMemberAdapter(this, groupId);
        // Any update reported by the adapter marks this activity's result as OK for the caller.
        // Later updates never reset it.
        memberAdapter.setUpdateListener(() -> setResult(RESULT_OK));
        memberList.setAdapter(memberAdapter);
        memberList.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Both request tags are cancelled before super.onDestroy, and the listeners are detached
        // afterwards.
        HttpManager.getInstance().cancel(TAG_REQUEST_ALL_GROUP_DETAILS);
        HttpManager.getInstance().cancel(TAG_DELETE_MEMBER);
        super.onDestroy();

        if (null != backButton) {
            backButton.setOnClickListener(null);
        }
        if (null != shareToggleView) {
            shareToggleView.setOnClickListener(null);
        }
        if (null != memberList) {
            memberList.setOnItemClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.tv_set:
                // The title is set from the previous mode: entering select mode shows Done, and
                // leaving it shows Edit again.
                boolean selectMode = memberAdapter.isSelectMode();
                memberAdapter.setSelectMode(!selectMode);

                String title = "";
                if (selectMode) {
                    title = getString(R.string.edit);
                } else {
                    title = getString(R.string.Done);
                }
                shareToggleView.setText(title);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null == memberAdapter) {
            return;
        }
        if (memberAdapter.isSelectMode()) {
            return;
        }
        // getCount counts only members, so the footer sits at position getCount and its row clicks
        // are ignored here. The footer button has its own listener.
        if (position == memberAdapter.getCount()) {
            return;
        }

        final GroupUserBean userBean = (GroupUserBean) memberAdapter.getItem(position);
        // Assumes getUserInfo is non-null for every member. Members who are not sharing location
        // get a toast instead of the detail screen.
        if (!userBean.getUserInfo().isGroupShare()) {
            ToastHelper.makeText(this, getString(R.string.location_not_shared), Toast.LENGTH_SHORT).show();
            return;
        }
        // The chosen member reaches the detail screen through DataManager, not the Intent;
        // openLocationDetail passes only the group.
        DataManager.getInstance(getApplicationContext()).setSelectedGroupUser(userBean);
        openLocationDetail();
    }

    private void openLocationDetail() {
        Intent intent = new Intent(this, LocationDetailActivity.class);
        if (null != groupInfo) {
            intent.putExtra("extra_group_info", groupInfo);
        }
        startActivity(intent);
    }

    private void openInvitationCode() {
        Intent intent = new Intent(this, CreateInvitationCodeActivity.class);
        intent.putExtra("extra_group_info", groupInfo);
        startActivity(intent);
    }

    private void startBillingActivity() {
        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("extra_from", "from_join_circle");
        startActivity(intent);
    }

    /**
     * When offline or without a uid it only shows a toast and leaves the list as it was. Otherwise
     * every path after showProgress dismisses it again, including a reply dropped because the
     * activity is no longer active.
     */
    private void loadGroupDetails() {
        // 网络是否可用
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(getApplicationContext(), getString(R.string.NetworkError), Toast.LENGTH_SHORT).show();
            return;
        }

        UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String uid = "";
        if (null != user) {
            uid = user.getUid();
        }
        if (TextUtils.isEmpty(uid)) {
            ToastHelper.makeText(this, getString(R.string.user_id_is_null), Toast.LENGTH_SHORT).show();
            return;
        }

        // 打开loading
        showProgress();

        GetCircleMembersRequest.Builder builder = new GetCircleMembersRequest.Builder();
        builder.setUid(uid);
        String groupId = null != groupInfo ? groupInfo.getGroupId() : "";
        builder.setGid(groupId);
        HttpTask task = builder.build();

        GetCircleMembersResponse response = new GetCircleMembersResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String msg) {
                try {
                    if (!isActive()) return;

                    Gson gson = new Gson();
                    GroupDetailsBean groupDetailsBean = gson.fromJson(msg, GroupDetailsBean.class);
                    // A null parse result throws here and is handled by the catch, which shows the
                    // same error toast.
                    int ret = groupDetailsBean.getRet();
                    if (ret != 200) {
                        // A non-200 ret shows the server's own message instead of a local string.
                        ToastHelper.makeText(GroupMemberDetailsActivity.this, groupDetailsBean.getMsg(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final GroupDetailsBean.GroupDetailsData data = groupDetailsBean.getData();
                    if (null != data) {
                        // refresh views.
                        showMembers(data.getGroupUsersInfo());
                    } else {
                        ToastHelper.makeText(GroupMemberDetailsActivity.this, getString(R.string.user_group_join_in_group_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(GroupMemberDetailsActivity.this, getString(R.string.user_group_join_in_group_error), Toast.LENGTH_SHORT).show();
                } finally {
                    // 关闭loading
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                ToastHelper.makeText(GroupMemberDetailsActivity.this, getString(R.string.user_group_join_in_group_error), Toast.LENGTH_SHORT).show();
                // 关闭loading
                dismissProgress();
            }
        });
        task.setCancelSign(TAG_REQUEST_ALL_GROUP_DETAILS);
        task.execute(11, response);
    }

    /**
     * The adapter is null only before initViews runs. The list is handed over as received, and a
     * null list goes straight to the adapter.
     */
    private void showMembers(ArrayList<GroupUserBean> groupUsersInfo) {
        if (null != memberAdapter) {
            memberAdapter.setMembers(groupUsersInfo);
        }
    }
}
