/*
 * Shows an emergency-alert screen with two modes. When there is a current group and the group-user
 * list stored under "cur_group_flag" has entries, it starts a shake detector. A shake stops the
 * animations and sends an SOS request for the current user and group, and tapping the action text
 * cancels and closes the screen. Otherwise it only sets up a send button that opens a dialog. Each
 * request carries a cancel sign, and onDestroy cancels it, stops the shared detector and dismisses
 * progress.
 */
package family.locator.find.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.SendSOSRequest;
import family.locator.find.net.SendSOSResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.shake.ShakeDetector;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import toast.support.compat.widget.ToastHelper;

public class SendEmergencyAlarmActivity extends SwipeBackActivity {

    /**
     * The end listener attached in initViews sends the alarm only if this animation has reached at
     * least 0.95 of its progress when it ends.
     */
    private LottieAnimationView progressAnimation;
    private LottieAnimationView loopAnimation;
    private TextView actionText;

    /**
     * A reply counts as success only when "ret" is 200 and data.result is true. Any other parsed
     * reply, and any onResponse call, shows the failure text and closes the screen. A reply that
     * fails JSON parsing only prints the stack trace and leaves the screen open, but
     * dismissProgress still runs on every path.
     */
    private SendSOSResponse buildSendCallback() {
        SendSOSResponse callback = new SendSOSResponse();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int success = jsonObject.getInt("ret");
                    JSONObject data = jsonObject.getJSONObject("data");
                    boolean result = data.getBoolean("result");
                    if (result && 200 == success) {
                        showToastAndFinish(R.string.send_emergency_text_on_succeed);
                        EventLogger.logEvent(SendEmergencyAlarmActivity.this, "emergency_alert_send_success");
                    } else {
                        showToastAndFinish(R.string.send_emergency_text_on_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                showToastAndFinish(R.string.send_emergency_text_on_failed);
                dismissProgress();
            }
        });
        return callback;
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(v -> finish());

        loopAnimation = findViewById(R.id.loop_anime);

        progressAnimation = findViewById(R.id.progress_anime);
        progressAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // End events that fire before the animation is nearly complete do not send. In
                // send-button mode setupSendButton caps progress at 0.08, so this check stays
                // below 0.95 and never sends there.
                if (progressAnimation.getProgress() >= 0.95f) {
                    sendAlarm();
                }
            }
        });

        actionText = findViewById(R.id.send_action);

        // Remains true only when there is no current group, which makes the button open the
        // create-or-invite dialog. A group without flagged users gets the warning message instead.
        boolean showDialog = true;
        if (hasGroup()) {
            if (isGroupFlagSet()) {
                startCountdown();

                actionText.setOnClickListener(v -> {
                    stopAnimations();
                    showToastAndFinish(R.string.cancelled);
                    EventLogger.logEvent(this, "emergency_alert_cancel");
                    finish();
                });
                // Returns early so setupSendButton does not overwrite this cancel handler and the
                // action text in countdown mode.
                return;
            }
            showDialog = false;
        }

        setupSendButton(showDialog);
    }

    private void startCountdown() {
        // The detector is a singleton on the application context, so it outlives this screen
        // unless it is stopped in the listener or in onDestroy.
        ShakeDetector.getInstance(getApplicationContext()).start();
        ShakeDetector.getInstance(getApplicationContext()).setListener(() -> {
            // Stops the detector first so that further shakes cannot send the alarm again.
            ShakeDetector.getInstance(getApplicationContext()).stop();
            stopAnimations();
            sendAlarm();
            EventLogger.logEvent(this, "emergency_alert_send_immediately");
        });
    }

    /**
     * Checks the network, then a non-empty uid, then a current group with an id, in that order. A
     * missing user leaves uid as the empty string and fails the uid check. The first failed check
     * shows its toast and returns; progress is shown only after all three pass.
     */
    private void sendAlarm() {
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
        SendSOSRequest.Builder builder = new SendSOSRequest.Builder();
        builder.setUid(uid);
        builder.setGid(currentGroup.getGroupId());
        HttpTask task = builder.build();
        // This is the same sign onDestroy passes to HttpManager.cancel, so a request still running
        // when the screen is destroyed gets cancelled.
        task.setCancelSign("send_emergency_alarm_cancel_sign");
        task.execute(32, buildSendCallback());
    }

    private void showToastAndFinish(int msg) {
        ToastHelper.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the singleton detector so that a shake after the screen is gone cannot send an
        // alarm.
        ShakeDetector.getInstance(getApplicationContext()).stop();
        HttpManager.getInstance().cancel("send_emergency_alarm_cancel_sign");
        dismissProgress();
    }

    private void stopAnimations() {
        progressAnimation.cancelAnimation();
        loopAnimation.cancelAnimation();
    }

    private void setupSendButton(boolean showDialog) {
        // Loops the background animation forever and caps the progress animation at 0.08, which
        // keeps it below the 0.95 send threshold.
        loopAnimation.setRepeatCount(ValueAnimator.INFINITE);

        progressAnimation.setMaxProgress(0.08f);

        actionText.setText(getString(R.string.send_emergency_text));
        actionText.setOnClickListener(v -> {
            if (showDialog) {
                AppDialogs.showCreateOrInviteDialog(this, "type_send_alarm");
            } else {
                AppDialogs.showMessageDialog(this, R.string.tv_warn_send_sos);
            }
        });
    }

    private boolean hasGroup() {
        GroupInfoBean currentGroup = DataManager.getInstance(getApplicationContext()).getCurGroupInfo();
        return !(currentGroup == null || TextUtils.isEmpty(currentGroup.getGroupId()));
    }

    /**
     * Returns true when the list stored under "cur_group_flag" has at least one entry. This result
     * chooses between countdown mode and send-button mode.
     */
    private boolean isGroupFlagSet(){
        List<GroupUserBean> flagData = DataManager.getInstance(this).getGroupUsers("cur_group_flag");
       return !flagData.isEmpty();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logs the same cancel event as the action text, but only after the default back handling
        // has run.
        EventLogger.logEvent(this, "emergency_alert_cancel");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_emergency_alarm);
        initViews();
    }
}
