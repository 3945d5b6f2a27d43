/*
 * Tutorial screen offering two ways into a circle: entering an invitation code or going to circle
 * creation. The code widget stores a finished code in inviteCode, and the submit button sends it
 * with the stored user id. A ret of 200 with data saves the group details in DataManager and opens
 * JoinCircleActivity. Choosing create opens CreateCircleActivity with the "tutorial" source. The
 * screen is subscribed to EventBus from onCreate until onDestroy, and it finishes when
 * ExitTutorialEvent arrives.
 */
package family.locator.find.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.ExitTutorialEvent;
import family.locator.find.net.InputCodeRequest;
import family.locator.find.net.InputInvitationCodeResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.password.VerificationCodeInput;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import toast.support.compat.widget.ToastHelper;

public class CreateCircleTutorialActivity extends SwipeBackActivity implements View.OnClickListener {

    private ImageView backButton;
    private View createCircleButton;
    private View submitButton;
    private VerificationCodeInput codeInput;

    /**
     * Set only when the code input reports a completed code, and null until then. A partly typed
     * code is therefore never submitted.
     */
    private String inviteCode;

    /**
     * Checks the network, the code and the user id in order, and each failure shows a toast before
     * any progress dialog opens. A code of "12345" is rejected here as too short.
     */
    private void submitInviteCode() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(getApplicationContext(), getString(R.string.google_play_init_network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Invitation codes have at least six characters
        if (TextUtils.isEmpty(inviteCode) || inviteCode.length() < 6) {
            ToastHelper.makeText(getApplicationContext(), getString(R.string.invitation_code_incorrect), Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = "";
        UserBean userBean = DataManager.getInstance(getApplicationContext()).getUserInfo();
        if (userBean != null) {
            uid = userBean.getUid();
        }
        if (TextUtils.isEmpty(uid)) {
            ToastHelper.makeText(this, getString(R.string.create_circle_uid_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        InputCodeRequest.Builder builder = new InputCodeRequest.Builder();
        builder.setUid(uid);
        builder.setInviteCode(inviteCode);
        HttpTask task = builder.build();
        InputInvitationCodeResponse response = new InputInvitationCodeResponse();
        // All failure paths show the same "invitation code incorrect" toast, so a server error
        // looks the same to the user as a wrong code.
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String json) {
                try {
                    if (!isActive()) {
                        return;
                    }
                    Gson gson = new Gson();
                    // If Gson returns null, getRet throws and the catch treats it as a failed
                    // code.
                    GroupDetailsBean detailBean = gson.fromJson(json, GroupDetailsBean.class);
                    if (detailBean.getRet() != 200) {
                        EventLogger.logEvent(getApplicationContext(), "tutorial_invi_fail");
                        ToastHelper.makeText(CreateCircleTutorialActivity.this, getString(R.string.invitation_code_incorrect), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    GroupDetailsBean.GroupDetailsData detailsDatas = detailBean.getData();
                    if (detailsDatas != null) {
                        EventLogger.logEvent(getApplicationContext(), "tutorial_invi_success");
                        // The group details are stored before JoinCircleActivity opens, and this
                        // screen stays open behind it.
                        DataManager.getInstance(getApplicationContext()).setCurGroupDetails(detailsDatas);
                        openJoinCircle();
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "tutorial_invi_fail");
                        ToastHelper.makeText(CreateCircleTutorialActivity.this, getString(R.string.invitation_code_incorrect), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventLogger.logEvent(getApplicationContext(), "tutorial_invi_fail");
                    ToastHelper.makeText(CreateCircleTutorialActivity.this, getString(R.string.invitation_code_incorrect), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int what, Response<String> response) {
                dismissProgress();
                ToastHelper.makeText(CreateCircleTutorialActivity.this, getString(R.string.invitation_code_incorrect), Toast.LENGTH_SHORT).show();
            }
        });
        // Tagged so onDestroy can cancel the request through HttpManager.
        task.setCancelSign(REQUEST_TAG);
        task.execute(8, response);
    }

    /**
     * The isRegistered check lets this run even when registration never happened.
     */
    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private static final String REQUEST_TAG = "tutorial_request";

    private static final String EXTRA_FROM = "extra_from";

    private static final String EXTRA_TUTORIAL = "tutorial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_circle_tutorial);
        registerEventBus();
        initViews();
    }

    /**
     * Buttons and the code listener are attached here and detached in onDestroy.
     */
    private void initViews() {
        backButton = findViewById(R.id.back_button);
        createCircleButton = findViewById(R.id.create_circle_button);
        submitButton = findViewById(R.id.submit_button);
        backButton.setOnClickListener(this);
        createCircleButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        codeInput = findViewById(R.id.code_input);
        codeInput.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String code) {
                inviteCode = code;
            }
        });
    }

    /**
     * Starts MainActivity and closes the tutorial. This is the exit for both the back button and
     * the system back key.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void openCreateCircle() {
        CreateCircleActivity.start(CreateCircleTutorialActivity.this, EXTRA_TUTORIAL);
    }

    /**
     * Passes the entered code and the "tutorial" source on to the join screen.
     */
    private void openJoinCircle() {
        Intent intent = new Intent(this, JoinCircleActivity.class);
        intent.putExtra("extra_invitation_code", inviteCode);
        intent.putExtra(EXTRA_FROM, EXTRA_TUTORIAL);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; goToMain then also starts
        // MainActivity.
        super.onBackPressed();
        goToMain();
    }

    @Override
    protected void onDestroy() {
        // The pending code request is cancelled, and the listeners are cleared below, so the views
        // no longer reference this activity.
        HttpManager.getInstance().cancel(REQUEST_TAG);
        super.onDestroy();
        unregisterEventBus();
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (createCircleButton != null) {
            createCircleButton.setOnClickListener(null);
        }
        if (submitButton != null) {
            submitButton.setOnClickListener(null);
        }
        if (codeInput != null) {
            codeInput.setOnCompleteListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button: {
                goToMain();
                break;
            }
            case R.id.create_circle_button: {
                EventLogger.logEvent(getApplicationContext(), "tutorial_create_circle_click");
                openCreateCircle();
                break;
            }
            case R.id.submit_button: {
                EventLogger.logEvent(getApplicationContext(), "tutorial_submit_click");
                submitInviteCode();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ExitTutorialEvent(ExitTutorialEvent exitTutorialEvent) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bool_guide_one", false);
        editor.apply();
        finish();
    }

    /**
     * Guarded so that recreating the activity does not register the same subscriber twice.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
