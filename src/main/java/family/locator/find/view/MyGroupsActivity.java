/*
 * Lists the user's groups with a footer row offering join and create actions, and lets a header
 * button toggle the adapter's edit mode. Tapping a group row outside edit mode opens its member
 * details for a result, and an OK result refreshes the list. The footer's actions pass
 * "all_groups" as the source page.
 */
package family.locator.find.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.adapter.GroupListAdapter;
import family.locator.find.http.request.HttpManager;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.util.EventLogger;

public class MyGroupsActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View backButton;
    private TextView toggleEditButton;
    private ListView groupListView;
    private GroupListAdapter groupListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        toggleEditButton = findViewById(R.id.tv_toggle_edit);
        backButton.setOnClickListener(this);
        toggleEditButton.setOnClickListener(this);
        groupListView = findViewById(R.id.lv_groups);
        // Inflated with no parent; the null check guards the footer wiring.
        View footerView = View.inflate(getApplicationContext(), R.layout.footer_view_1, null);

        if (footerView != null) {
            View btnJoin = footerView.findViewById(R.id.tv_join_circle);
            View btnCreate = footerView.findViewById(R.id.tv_create_circle);
            btnJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent(getApplicationContext(), "my_groups_join_click");
                    openJoinCircle();
                }
            });

            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent(getApplicationContext(), "my_groups_create_circle_click");
                    openCreateCircle();
                }
            });

            // Added as a footer, it sits after the last group row at the position equal to the
            // adapter count.
            groupListView.addFooterView(footerView);
        }

        groupListAdapter = new GroupListAdapter(this);
        groupListView.setAdapter(groupListAdapter);
        groupListView.setOnItemClickListener(this);
        // Loads the groups into the adapter right after it is attached.
        groupListAdapter.refresh();
    }

    private void openCreateCircle() {
        CreateCircleActivity.start(this, "all_groups");
    }

    private void openGroupDetails(GroupInfoBean group) {
        Intent intent = new Intent(MyGroupsActivity.this, GroupMemberDetailsActivity.class);
        intent.putExtra("extra_group_info", group);
        // Request code 0 is the one onActivityResult checks.
        startActivityForResult(intent, 0);
    }

    private void openJoinCircle() {
        Bundle extras = new Bundle();
        extras.putString("extra_from", "all_groups");
        InputCircleInvitationActivity.launch(this, extras);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Only an OK result from the details screen redraws the list.
                groupListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_toggle_edit: {
                boolean curEditMode = groupListAdapter.isEditMode();
                boolean newEditMode = !curEditMode;
                groupListAdapter.setEditMode(newEditMode);
                // The label shows "finish" while editing and "edit" otherwise, based on the mode
                // before the toggle.
                CharSequence text = curEditMode ? getString(R.string.edit) : getString(R.string.finish);
                toggleEditButton.setText(text);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any requests sent under the "DeleteGroup" tag.
        HttpManager.getInstance().cancel("DeleteGroup");
        super.onDestroy();

        if (backButton != null) {
            backButton.setOnClickListener(null);
        }

        if (toggleEditButton != null) {
            toggleEditButton.setOnClickListener(null);
        }

        if (groupListView != null) {
            groupListView.setOnItemClickListener(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Guards clicks before initViews has created the adapter.
        if (groupListAdapter == null) {
            return;
        }

        // 編輯模式下不能跳轉到下一頁
        if (groupListAdapter.isEditMode()) {
            return;
        }

        // 新增圈子不能點擊
        if (position == groupListAdapter.getCount()) {
            return;
        }

        // With no header views, the footer is at position equal to the count, so any smaller
        // position is a group row and can be cast to GroupInfoBean.
        GroupInfoBean group = (GroupInfoBean) groupListAdapter.getItem(position);
        openGroupDetails(group);
    }
}
