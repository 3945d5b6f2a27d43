/*
 * Screen where the user enters a circle invitation code, sends it to the server, and on a good
 * reply stores the returned group details and moves on to JoinCircleActivity. onCreate reads the
 * launch extras, then initViews wires the buttons and the code input; a prefilled code is put into
 * the input and submitted at once. submitInvitationCode checks the network and the code length,
 * shows progress and sends a request tagged for cancellation; its callback parses the JSON reply
 * and either joins or reports failure. Each show, submit, success and fail step logs a general
 * analytics event plus one chosen by the launch source. onDestroy cancels the tagged request and
 * detaches the listeners.
 */
package family.locator.find.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.InputCodeRequest;
import family.locator.find.net.InputInvitationCodeResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.password.VerificationCodeInput;
import family.locator.find.util.EventLogger;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;

import toast.support.compat.widget.ToastHelper;

import java.util.UUID;

public class InputCircleInvitationActivity extends SwipeBackActivity implements View.OnClickListener {

    private View mBackBtn;
    private View mSubmitBtn;
    private VerificationCodeInput mCodeInput;
    /**
     * Set only by the input's completion listener and read by submitInvitationCode, so it stays
     * null until the input reports a complete code, and submitting before that is rejected as
     * invalid.
     */
    private String mEnterCode;

    /**
     * mComeFrom picks the source-specific analytics events and is passed on to the join screen;
     * mCodeType decides whether a fresh random id replaces the user's uid in the request.
     */
    private String mComeFrom, mCodeType;
    private String mInvitationCode;
    /**
     * Not used here except to be forwarded to JoinCircleActivity.
     */
    private boolean mComeFromInvitationLink;

    private void initViews() {
        mBackBtn = findViewById(R.id.iv_invitation_code_back);
        mSubmitBtn = findViewById(R.id.tv_invitation_code_submit);

        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);

        mCodeInput = findViewById(R.id.code_input);
        mCodeInput.setOnCompleteListener(code -> {
            mEnterCode = code;
            Logger.logDebug("complete:" + mEnterCode);
        });
        // The completion listener is registered before setCode, so if setCode reports completion,
        // mEnterCode is filled before performClick runs onClick, which also hides the keyboard and
        // logs a submit event.
        if(!TextUtils.isEmpty(mInvitationCode)) {
            mCodeInput.setCode(mInvitationCode);
            mSubmitBtn.performClick();
        }
    }

    /**
     * The code and link flag are always forwarded, but source and type only when non-empty.
     * finish() removes this screen, so Back from the join screen does not return here.
     */
    private void joinCircle() {
        Intent intent = new Intent(this, JoinCircleActivity.class);
        intent.putExtra("extra_invitation_code", mEnterCode);
        intent.putExtra("from_invitation_link_extra", mComeFromInvitationLink);
        if(!TextUtils.isEmpty(mComeFrom)) {
            intent.putExtra("extra_from", mComeFrom);
        }
        if(!TextUtils.isEmpty(mCodeType)) {
            intent.putExtra("extra_type", mCodeType);
        }
        startActivity(intent);
        finish();
    }

    /**
     * The checks run before showProgress, so a rejected attempt leaves no progress indicator to
     * dismiss and sends no request.
     */
    private void submitInvitationCode() {
        if(!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(getApplicationContext(), getString(R.string.tips_no_available_network), Toast.LENGTH_SHORT).show();
            return;
        }

        // Null, empty or short codes are refused here: "12345" (length 5) shows the invalid-code
        // toast, while "123456" passes on to the request.
        if(TextUtils.isEmpty(mEnterCode) || mEnterCode.length() < 6) {
            ToastHelper.makeText(getApplicationContext(), getString(R.string.invalid_invitation_code), Toast.LENGTH_SHORT).show();
            return;
        }

        UserBean userInfo = DataManager.getInstance(getApplicationContext()).getUserInfo();
        // With no stored user the request is sent with an empty uid.
        String uid = userInfo != null ? userInfo.getUid() : "";

        // For this code type a new random UUID is stored as the bind id and sent instead of the
        // user's uid, so every such submission sends a different id.
        if(TextUtils.equals("type_invite_login", mCodeType)) {
            uid = UUID.randomUUID().toString();
            DataManager.getInstance(getApplicationContext()).setBindId(uid);
        }

        // Each callback path below dismisses this: onMessage in its finally block, onResponse
        // directly.
        showProgress();

        InputCodeRequest.Builder builder = new InputCodeRequest.Builder();
        builder.setUid(uid);
        builder.setInviteCode(mEnterCode);

        HttpTask request = builder.build();
        InputInvitationCodeResponse response = new InputInvitationCodeResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String result) {
                try {
                    // Returning inside the try still runs the finally block, so the progress is
                    // dismissed even when the screen is no longer active.
                    if (!isActive()) {
                        return;
                    }
                    Gson gson = new Gson();
                    GroupDetailsBean bean = gson.fromJson(result, GroupDetailsBean.class);
                    // Success needs both ret 200 and non-null data; a 200 with no data falls
                    // through to the failure path below.
                    if (bean.getRet() == 200) {
                        GroupDetailsBean.GroupDetailsData data = bean.getData();
                        if(data != null) {
                            DataManager.getInstance(getApplicationContext()).setCurGroupDetails(data);
                            trackInviteSuccess();
                            // joinCircle finishes this activity; the return skips the failure
                            // toast, and the finally block still dismisses progress.
                            joinCircle();
                            return;
                        }
                    }

                    trackInviteFail();
                    ToastHelper.makeText(InputCircleInvitationActivity.this, getString(R.string.invalid_invitation_code), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    trackInviteFail();
                    ToastHelper.makeText(InputCircleInvitationActivity.this, getString(R.string.invalid_invitation_code), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int code, Response<String> response) {
                dismissProgress();
                trackInviteFail();
                ToastHelper.makeText(InputCircleInvitationActivity.this, getString(R.string.invalid_invitation_code), Toast.LENGTH_SHORT).show();
            }
        });
        // same tag is cancelled in onDestroy
        request.setCancelSign("InputInvitationCode");
        request.execute(8, response);
    }

    /**
     * The caller's bundle becomes the intent extras, so the keys read in onCreate must be set by
     * the caller. Any exception is printed and swallowed, so the caller gets no sign that the
     * screen did not open.
     */
    public static void launch(Activity activity, Bundle bundle) {
        try {
            Intent intent = new Intent(activity, InputCircleInvitationActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The general fail event is always logged; a source-specific one follows only for the six
     * known sources. For example "all_groups" logs "my_groups_invi_code_fail", while an empty or
     * unknown source logs only the general event.
     */
    private void trackInviteFail() {
        EventLogger.logEvent(getApplicationContext(), "circle_invi_code_fail");
        if(TextUtils.isEmpty(mComeFrom)) {
            return;
        }
        switch (mComeFrom) {
            case "main_pop":
                EventLogger.logEvent(getApplicationContext(), "main_pop_invi_code_fail");
                break;
            case "main_menu":
                EventLogger.logEvent(getApplicationContext(), "main_menu_invi_code_fail");
                break;
            case "setting":
                EventLogger.logEvent(getApplicationContext(), "setting_invi_code_fail");
                break;
            case "all_groups":
                EventLogger.logEvent(getApplicationContext(), "my_groups_invi_code_fail");
                break;
            case "main_guide":
                EventLogger.logEvent(getApplicationContext(), "guide_invi_code_fail");
                break;
            case "region":
                EventLogger.logEvent(getApplicationContext(), "region_invi_code_fail");
                break;
        }
    }

    /**
     * Same source mapping as trackInviteFail, for the show event logged once per onCreate.
     */
    private void trackInviteShow() {
        EventLogger.logEvent(getApplicationContext(), "circle_invi_code_show");
        if(TextUtils.isEmpty(mComeFrom)) {
            return;
        }
        switch (mComeFrom) {
            case "main_pop":
                EventLogger.logEvent(getApplicationContext(), "main_pop_invi_code_show");
                break;
            case "main_menu":
                EventLogger.logEvent(getApplicationContext(), "main_menu_invi_code_show");
                break;
            case "setting":
                EventLogger.logEvent(getApplicationContext(), "setting_invi_code_show");
                break;
            case "all_groups":
                EventLogger.logEvent(getApplicationContext(), "my_groups_invi_code_show");
                break;
            case "main_guide":
                EventLogger.logEvent(getApplicationContext(), "guide_invi_code_show");
                break;
            case "region":
                EventLogger.logEvent(getApplicationContext(), "region_invi_code_show");
                break;
        }
    }

    /**
     * Same source mapping, logged from onClick before submitInvitationCode validates anything, so
     * rejected attempts are counted too.
     */
    private void trackInviteSubmit() {
        EventLogger.logEvent(getApplicationContext(), "circle_invi_code_submit");
        if(TextUtils.isEmpty(mComeFrom)) {
            return;
        }
        switch (mComeFrom) {
            case "main_pop":
                EventLogger.logEvent(getApplicationContext(), "main_pop_invi_code_submit");
                break;
            case "main_menu":
                EventLogger.logEvent(getApplicationContext(), "main_menu_invi_code_submit");
                break;
            case "setting":
                EventLogger.logEvent(getApplicationContext(), "setting_invi_code_submit");
                break;
            case "all_groups":
                EventLogger.logEvent(getApplicationContext(), "my_groups_invi_code_submit");
                break;
            case "main_guide":
                EventLogger.logEvent(getApplicationContext(), "guide_invi_code_submit");
                break;
            case "region":
                EventLogger.logEvent(getApplicationContext(), "region_invi_code_submit");
                break;
        }
    }

    /**
     * Same source mapping, logged only after the server returns ret 200 with group data and before
     * the hand-off to the join screen.
     */
    private void trackInviteSuccess() {
        EventLogger.logEvent(getApplicationContext(), "circle_invi_code_suc");
        if(TextUtils.isEmpty(mComeFrom)) {
            return;
        }
        switch (mComeFrom) {
            case "main_pop":
                EventLogger.logEvent(getApplicationContext(), "main_pop_invi_code_suc");
                break;
            case "main_menu":
                EventLogger.logEvent(getApplicationContext(), "main_menu_invi_code_suc");
                break;
            case "setting":
                EventLogger.logEvent(getApplicationContext(), "setting_invi_code_suc");
                break;
            case "all_groups":
                EventLogger.logEvent(getApplicationContext(), "my_groups_invi_code_suc");
                break;
            case "main_guide":
                EventLogger.logEvent(getApplicationContext(), "guide_invi_code_suc");
                break;
            case "region":
                EventLogger.logEvent(getApplicationContext(), "region_invi_code_suc");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before either button is handled, including the simulated click
        // from a prefilled code.
        hideKeyboard(mCodeInput);
        switch (v.getId()) {
            case R.id.iv_invitation_code_back:
                finish();
                break;
            case R.id.tv_invitation_code_submit:
                trackInviteSubmit();
                submitInvitationCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_circle_invitation);

        Intent launchIntent = getIntent();
        if(launchIntent != null) {
            Bundle bundle = launchIntent.getExtras();
            if(bundle != null) {
                // Source and type come from the intent while the code and link flag come from the
                // bundle; both read the same extras. Without a bundle all four keep their defaults
                // of null and false.
                mComeFrom = launchIntent.getStringExtra("extra_from");
                mCodeType = launchIntent.getStringExtra("extra_type");
                mInvitationCode = bundle.getString("invitation_code_extra");
                mComeFromInvitationLink = bundle.getBoolean("from_invitation_link_extra");
            }
        }
        // Must run after the extras are read, since initViews uses mInvitationCode to auto-submit.
        // With a prefilled code the submit event is therefore logged before the show event below.
        initViews();

        trackInviteShow();
    }

    @Override
    protected void onDestroy() {
        // This is the same string given to setCancelSign in submitInvitationCode. Cancelling it first
        // keeps callbacks from touching a destroyed activity.
        HttpManager.getInstance().cancel("InputInvitationCode");
        // The listeners are cleared after the request is cancelled, so no view callback keeps a
        // reference to this activity.
        super.onDestroy();
        if(mBackBtn != null) {
            mBackBtn.setOnClickListener(null);
        }
        if(mSubmitBtn != null) {
            mSubmitBtn.setOnClickListener(null);
        }
        if(mCodeInput != null) {
            mCodeInput.setOnCompleteListener(null);
        }
    }
}
