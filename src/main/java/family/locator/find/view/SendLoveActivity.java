/*
 * Sends a "love" message to chosen receivers in the current group, carrying a level from a seek
 * bar and free text. Receivers start as every user stored under "cur_group_flag" and appear in a
 * horizontal list. Tapping that list or the select button opens a lazily created
 * MemberSelectFragment in a MotionLayout panel; confirming there replaces the adapter's users.
 * Sending runs the group, member and receiver checks, then the network, login and group checks,
 * before executing a request that onDestroy cancels by its sign. A red bubble on the received-love
 * button reflects a stored counter, which is cleared when that screen is opened.
 */
package family.locator.find.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.SendLoveRequest;
import family.locator.find.net.SendLoveResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.adapter.GroupUserAdapter;
import family.locator.find.thirdparty.BubbleImageView;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import toast.support.compat.widget.ToastHelper;

public class SendLoveActivity extends SwipeBackActivity implements View.OnClickListener {

    private MemberSelectFragment memberFragment;
    private BubbleImageView receivedLoveBubble;
    private TextView loveLevelText;
    private GroupUserAdapter adapter;
    private MotionLayout motionLayout;
    private EditText loveTextInput;
    private AppCompatSeekBar loveSeekBar;
    private View overlay;
    /**
     * Loaded once in setupMemberList. hasMembers reads this list, so no check may run before
     * initViews.
     */
    private List<GroupUserBean> groupUsers;

    /**
     * Returns true when the caller must stop, after showing the reason. With no current group it
     * shows the create-or-invite dialog, and with no loaded group users it shows a warning.
     */
    private boolean checkGroupAndMembers() {
        if (!hasGroup()) {
            AppDialogs.showCreateOrInviteDialog(this, "type_send_love");
            return true;
        }
        if (!hasMembers()) {
            AppDialogs.showMessageDialog(this, R.string.tv_warn_no_member_love);
            return true;
        }
        return false;
    }

    /**
     * Extends checkGroupAndMembers with a check that the adapter holds at least one receiver,
     * because the adapter's users are the receivers sent in the request.
     */
    private boolean checkPrerequisites() {
        if (checkGroupAndMembers()) {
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
        return !(currentGroup == null || TextUtils.isEmpty(currentGroup.getGroupId()));
    }

    private boolean hasMembers() {
        return !groupUsers.isEmpty();
    }

    /**
     * Hides the soft keyboard for the text input before finishing, so it does not stay up over the
     * previous screen.
     */
    private void closeScreen() {
        hideKeyboard(loveTextInput);
        finish();
    }

    /**
     * Unlike the emergency screen, both success and failure only show a toast and keep the screen
     * open for another send. Success still needs "ret" 200 and data.result true. A JSON parse
     * failure shows no toast but still dismisses progress.
     */
    private SendLoveResponse buildSendCallback() {
        SendLoveResponse sendLoveCallback = new SendLoveResponse();
        sendLoveCallback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String introduce) {
                try {
                    JSONObject jsonObject = new JSONObject(introduce);
                    int success = jsonObject.getInt("ret");
                    JSONObject data = jsonObject.getJSONObject("data");
                    boolean result = data.getBoolean("result");
                    if (result && 200 == success) {
                        EventLogger.logEvent(SendLoveActivity.this, "send_love_send_success");
                        showToast(R.string.send_emergency_text_on_succeed);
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
        return sendLoveCallback;
    }

    private void setupMemberList() {
        // The initial receivers are all loaded group users, and this same list backs hasMembers.
        groupUsers = DataManager.getInstance(this).getGroupUsers("cur_group_flag");

        RecyclerView memberList = findViewById(R.id.member_icons);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
        Drawable drawable = getDrawable(R.drawable.item_divider);
        // Keeps the default divider when the drawable cannot be loaded.
        if (drawable != null) {
            divider.setDrawable(drawable);
        }
        memberList.addItemDecoration(divider);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        adapter = new GroupUserAdapter();
        adapter.setItemClickListener(v -> showMemberPicker());
        memberList.setLayoutManager(layoutManager);
        memberList.setAdapter(adapter);
        adapter.setUsers(groupUsers);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(v -> closeScreen());
        motionLayout = findViewById(R.id.root);
        loveLevelText = findViewById(R.id.love_level);
        // The label shows 35 before the seek bar listener exists. If setProgress below changes the
        // value, the listener replaces this with the rounded level, so 35 becomes 40.
        loveLevelText.setText(String.valueOf(35));
        loveTextInput = findViewById(R.id.input);
        findViewById(R.id.select_members).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        receivedLoveBubble = findViewById(R.id.received_love);
        receivedLoveBubble.setOnClickListener(this);
        overlay = findViewById(R.id.overlay);
        // Consumes touches while the overlay's alpha is non-zero, keeping taps off the views under
        // it. At alpha 0 touches pass through.
        overlay.setOnTouchListener((v, event) -> overlay.getAlpha() != 0);
        loveSeekBar = findViewById(R.id.seekbar);
        loveSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Displays the rounded level, which is the same value sendLove sends, rather than
                // the raw progress.
                loveLevelText.setText(String.valueOf(roundLoveLevel(progress)));
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

            }
        });

        loveSeekBar.setProgress(35);

        setupMemberList();
    }

    ///////////////
    // Handle send love request.
    ///////////////

    private void sendLove() {
        // Checks the network, a non-empty uid and a current group id at send time, showing a toast
        // at the first failure. The request then carries the rounded level, the raw input text and
        // the adapter's receivers as uid JSON.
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
        SendLoveRequest.Builder builder = new SendLoveRequest.Builder();
        builder.setUid(uid);
        builder.setGid(currentGroup.getGroupId());
        builder.setLoveLevel(roundLoveLevel(loveSeekBar.getProgress()));
        builder.setLoveText(loveTextInput.getText().toString());
        builder.setReceivers(adapter.toUidJson());
        HttpTask task = builder.build();
        // This sign matches the one onDestroy cancels.
        task.setCancelSign("send_love_cancel_sign");
        task.execute(30, buildSendCallback());
    }

    private void showMemberPicker() {
        EventLogger.logEvent(this, "send_love_select_members");
        if (checkGroupAndMembers()) {
            return;
        }

        // The fragment is created and committed only once; later calls only run the transition
        // again, so the same fragment keeps its selection. getCurGroupInfo is non-null here
        // because checkGroupAndMembers has just confirmed a group with an id.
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
            // Allows the commit even after the activity state has been saved, in which case this
            // change can be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }
        // The end state is the open selection panel, and onBackPressed uses this same state to
        // decide how back behaves.
        motionLayout.transitionToState(R.id.end);
    }

    /**
     * Shows the bubble when the stored count is at least 1. Because it runs in onCreate and
     * onRestart, it refreshes after the user returns from the received-love screen, whose click
     * handler clears the counter.
     */
    private void updateRedBubble() {
        receivedLoveBubble.setBubbleVisible(getRedBubbleCount() >= 1);
    }

    private void showToast(int stringId) {
        ToastHelper.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    // Round love level to multiple of 10 and be in range [10, 100]
    private int roundLoveLevel(int level) {
        // Lowering 100 to 99 makes the result 100 rather than 110. For example, 0 gives 10, 35
        // gives 35 - 5 + 10 = 40, 99 gives 100, and 100 gives 100.
        if (100 == level) {
            level--;
        }
        return (level - (level % 10)) + 10;
    }

    private int getRedBubbleCount() {
        // Reads the stored counter with 0 as the default and casts it to int.
        return (int) PrefsHelper.getValue(this, "pref_int_love_red_bubble", 0);
    }

    @Override
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // While the selection panel is open, back resets the fragment's selection instead of
        // leaving the screen. If the fragment is null in that state, back does nothing.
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
            EventLogger.logEvent(this, "send_love_send_click");
            // Returns after the dialog or toast from the checks has been shown, without sending.
            if (checkPrerequisites()) {
                return;
            }
            sendLove();
        } else if (id == R.id.received_love) {
            startActivity(new Intent(this, ReceivedLoveActivity.class));
            // Clears the counter only when it is set. The bubble itself updates in onRestart when
            // the user comes back.
            if (getRedBubbleCount() >= 1) {
                PrefsHelper.putValue(this, "pref_int_love_red_bubble", 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_love);
        initViews();
        updateRedBubble();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still running under this screen's sign and dismisses any progress that
        // is showing.
        HttpManager.getInstance().cancel("send_love_cancel_sign");
        dismissProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateRedBubble();
    }
}
