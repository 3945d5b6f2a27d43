/*
 * Sends a remote ring request from the current user to receivers chosen in the current group, and
 * shows when the last successful ring was sent. Receivers start as every user stored under
 * "cur_group_flag" in a horizontal list. The list and the select button open a lazily created
 * MemberSelectFragment in a MotionLayout panel, and confirming there replaces the adapter's users.
 * The send button runs the group, member and receiver checks, then the network, login and group
 * checks, before executing the request. A successful reply stores the current time in preferences
 * and updates the last-send text, and onDestroy cancels any running request by its sign.
 */
package family.locator.find.view;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.SendRingRequest;
import family.locator.find.net.SendRingResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.adapter.GroupUserAdapter;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;
import family.locator.find.util.TimeUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import toast.support.compat.widget.ToastHelper;

public class SendRemoteRingActivity extends SwipeBackActivity implements View.OnClickListener {

    private MotionLayout motionLayout;
    private TextView lastSendText;
    private GroupUserAdapter adapter;
    /**
     * Loaded once in setupMemberList. hasMembers reads this list, so no check may run before
     * initViews.
     */
    private List<GroupUserBean> groupMembers;
    private MemberSelectFragment memberFragment;
    private View touchOverlay;

    private boolean hasMembers() {
        return !groupMembers.isEmpty();
    }

    /**
     * Success needs "ret" to be 200 and data.result to be true. The current time is then saved
     * under the last-send key and the label is updated at once, matching what showLastSendTime
     * will show on the next start. Failures and onResponse calls only show a toast; a JSON parse
     * failure shows nothing but still dismisses progress.
     */
    private SendRingResponse buildSendCallback() {
        SendRingResponse callback = new SendRingResponse();
        callback.setListener(new ResponseCallback() {

            @Override
            public void onMessage(String introduce) {
                try {
                    JSONObject jsonObject = new JSONObject(introduce);
                    int success = jsonObject.getInt("ret");
                    JSONObject data = jsonObject.getJSONObject("data");
                    boolean result = data.getBoolean("result");
                    if (result && 200 == success) {
                        EventLogger.logEvent(SendRemoteRingActivity.this, "remote_ring_send_success");
                        showToast(R.string.send_emergency_text_on_succeed);
                        long ringSendDate = System.currentTimeMillis();
                        PrefsHelper.putValue(SendRemoteRingActivity.this, "pref_long_last_time_of_send_ring", ringSendDate);
                        lastSendText.setText(getString(R.string.tv_last_ring_send, TimeUtils.formatDate(ringSendDate, "yyyy.MM.dd")));
                    } else {
                        showToast(R.string.send_emergency_text_on_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                showToast(R.string.send_emergency_text_on_failed);
                dismissProgress();
            }
        });
        return callback;
    }

    private void setupMemberList() {
        // The initial receivers are all loaded group users, and this same list backs hasMembers.
        groupMembers = DataManager.getInstance(this).getGroupUsers("cur_group_flag");

        RecyclerView memberList = findViewById(R.id.member_icons);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
        Drawable drawable = getDrawable(R.drawable.item_divider);
        if (drawable != null) {
            divider.setDrawable(drawable);
        }
        memberList.addItemDecoration(divider);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        adapter = new GroupUserAdapter();
        adapter.setItemClickListener(v -> showMemberPicker());
        memberList.setLayoutManager(layoutManager);
        memberList.setAdapter(adapter);
        adapter.setUsers(groupMembers);
    }

    /**
     * Reads the saved send time with -1 as the default. A null value or -1 keeps the "none" text;
     * any other value is formatted as a yyyy.MM.dd date.
     */
    private void showLastSendTime() {
        Object value = PrefsHelper.getValue(this, "pref_long_last_time_of_send_ring", -1L);
        String hint = getString(R.string.tv_last_ring_send_none);
        if (value != null) {
            // Unboxes the stored value, which the success callback saved as a long.
            long time = (long) value;
            if (-1 != time) {
                hint = getString(R.string.tv_last_ring_send, TimeUtils.formatDate(time, "yyyy.MM.dd"));
            }
        }
        lastSendText.setText(hint);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        motionLayout = findViewById(R.id.root);
        lastSendText = findViewById(R.id.last_send_time);
        findViewById(R.id.select_members).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        touchOverlay = findViewById(R.id.overlay);
        // Consumes touches while the overlay's alpha is non-zero so the views under the panel
        // ignore them.
        touchOverlay.setOnTouchListener((v, event) -> touchOverlay.getAlpha() != 0);

        // setupMemberList must run before any click can reach hasMembers or the adapter.
        // showLastSendTime needs lastSendText, which is found above.
        setupMemberList();
        showLastSendTime();
    }

    /**
     * Repeats the network, uid and group checks at send time, showing a toast at the first
     * failure. Unlike the love screen, it sends only the uid, the group id and the adapter's
     * receivers as uid JSON.
     */
    private void sendRemoteRing() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this,getString(R.string.common_network_error), Toast.LENGTH_SHORT).show();
            return;
        }

        UserBean me = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String uid = "";
        if (me != null) {
            uid = me.getUid();
        }
        GroupInfoBean currentGroup = DataManager.getInstance(getApplicationContext()).getCurGroupInfo();
        if (TextUtils.isEmpty(uid)) {
            ToastHelper.makeText(this,getString(R.string.lack_of_login), Toast.LENGTH_SHORT).show();
            return;
        }
        if (currentGroup == null || TextUtils.isEmpty(currentGroup.getGroupId())) {
            ToastHelper.makeText(this,getString(R.string.lack_of_groups), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        SendRingRequest.Builder builder = new SendRingRequest.Builder();
        builder.setUid(uid);
        builder.setGid(currentGroup.getGroupId());
        builder.setReceivers(adapter.toUidJson());
        HttpTask task = builder.build();
        // This is the same sign onDestroy cancels.
        task.setCancelSign("send_ring_cancel_sign");
        task.execute(31, buildSendCallback());
    }

    private void showMemberPicker() {
        EventLogger.logEvent(getApplicationContext(), "remote_ring_select_members");
        if (checkSendPrerequisites()) {
            return;
        }
        // Created and committed once; later calls only move the MotionLayout to the panel state,
        // keeping the same fragment and its selection. checkSendPrerequisites has just confirmed a
        // current group with an id.
        if (memberFragment == null) {
            memberFragment = MemberSelectFragment.newInstance(DataManager.getInstance(this).getCurGroupInfo().getGroupId(), new MemberSelectFragment.SelectionListener() {
                @Override
                public void onConfirm(List<GroupUserBean> selected) {
                    motionLayout.transitionToState(R.id.start);
                    adapter.setUsers(selected);
                }

                @Override
                public void onReset() {
                    motionLayout.transitionToState(R.id.start);
                }
            });

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.select_member_panel, memberFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        motionLayout.transitionToState(R.id.end);
    }

    private void showToast(int stringId) {
        ToastHelper.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the caller must stop, after showing a create-or-invite dialog for a
     * missing group or a warning for an empty member list.
     */
    private boolean checkSendPrerequisites() {
        if (!hasGroup()) {
            AppDialogs.showCreateOrInviteDialog(this, "type_send_ring");
            return true;
        }
        if (!hasMembers()) {
            AppDialogs.showMessageDialog(this, R.string.tv_warn_no_member_channel);
            return true;
        }
        return false;
    }

    /**
     * Adds an empty-receiver check on the adapter to the group and member checks, each failure
     * with its own dialog or toast.
     */
    private boolean isSendBlocked() {
        if (checkSendPrerequisites()) {
            return true;
        }
        if (adapter.isEmpty()) {
            showToast(R.string.tv_warn_no_member_remote_ring);
            return true;
        }

        return false;
    }

    private boolean hasGroup() {
        GroupInfoBean currentGroup = DataManager.getInstance(getApplicationContext()).getCurGroupInfo();
        return !(null == currentGroup || TextUtils.isEmpty(currentGroup.getGroupId()));
    }

    @Override
    public void onBackPressed() {
        // With the panel open, back resets the fragment's selection instead of finishing. With a
        // null fragment in that state, back does nothing.
        if (motionLayout.getCurrentState() == R.id.end) {
            if (memberFragment != null) {
                memberFragment.resetSelection();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_members) {
            showMemberPicker();
        } else if (id == R.id.send) {
            EventLogger.logEvent(this, "remote_ring_send_click");
            if (isSendBlocked()) {
                return;
            }
            sendRemoteRing();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_remote_ring);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still running under this screen's sign and dismisses any progress that
        // is showing.
        HttpManager.getInstance().cancel("send_ring_cancel_sign");
        dismissProgress();
    }
}
