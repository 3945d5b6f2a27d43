/*
 * Drives the sign-in screen: the user picks Google or phone sign-in, Firebase Auth completes it,
 * and the resulting FirebaseUser is turned into a UserBean. In normal mode the bean is saved and
 * sent to the sign-in service. The reply is stored, the device push token is registered, and the
 * user is routed to profile editing or the main screen. In bind mode (intent extra
 * "show_bind_account") the new identity is instead sent in a bind request for the stored account,
 * after which the activity finishes. Billing callbacks turn purchases into a receipt string saved
 * through DataManager, which signInWithService reads back, and may open the billing screen.
 */
package family.locator.find.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.Logger;
import family.locator.find.util.PhoneUtils;
import family.locator.find.util.PrefsHelper;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.common.billing.util.BillingHelper;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.ExitAppEvent;
import family.locator.find.network.bean.BindAccountBean;
import family.locator.find.network.bean.OrderBean;
import family.locator.find.network.bean.SignInBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.net.BindAccountRequest;
import family.locator.find.net.BindAccountResponse;
import family.locator.find.net.DeviceTokenRequest;
import family.locator.find.net.DeviceTokenResponse;
import family.locator.find.net.SignInRequest;
import family.locator.find.net.SignInResponse;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.thirdparty.SubscribeDialogFragment;
import family.locator.find.view.EditProfileActivity;
import family.locator.find.view.InputCircleInvitationActivity;
import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the ResponseCallback for the sign-in request, while the bind and device-token requests
 * get their own anonymous callbacks.
 */
public class SignInActivity extends SwipeBackActivity implements View.OnClickListener, ResponseCallback, BillingHelper.BillingListener {
    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleSignInClient;
    /**
     * Set by onPurchasesUpdated when a purchase carries one of the four known subscription SKUs.
     */
    private boolean hasSubscription;
    /**
     * Either "Google" or "Phone Number", set once Firebase returns a user. It is sent as the user
     * source and tested by isPhoneLogin.
     */
    private String loginType;
    /**
     * Google account email captured in onActivityResult, used when the Firebase user has no email
     * of its own.
     */
    private String email;
    /**
     * Read once in onCreate and false when the extra is absent; it decides between the bind and
     * sign-in branches throughout.
     */
    private boolean bindAccountMode;


    /**
     * 0 --> Facebook login
     * 1 --> Google login
     * 2 --> Phone number login
     */
    private int loginSource = 0;

    /**
     * Full rollback after a failed login or a dismissed new-circle dialog: clears stored user
     * info, default prefs and DataManager user data.
     */
    private void resetLoginState() {
        PrefsHelper.clearUserInfo(getApplicationContext());
        PrefsHelper.clearDefault(getApplicationContext());
        DataManager.getInstance(getApplicationContext()).clearUserData();
    }

    /**
     * Exchanges the Google ID token for a Firebase credential. The progress shown here is
     * dismissed by whichever later step ends the flow.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        EventLogger.logEvent(getApplicationContext(), "firebase_auth_google_start");
        showProgress();
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            // loginType is only set for a real user; a null user still goes to
                            // handleFirebaseUser, which runs the failure path.
                            if (user != null)
                                loginType = "Google";
                            handleFirebaseUser(user);
                        } else {
                            // A failed Firebase sign-in is reported as a null user so it shares
                            // the same failure handling as a missing user.
                            handleFirebaseUser(null);
                        }
                    }
                });
    }

    private void launchGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 1001 is matched in onActivityResult to read the chosen account.
        startActivityForResult(signInIntent, 1001);
    }

    /**
     * Rebuilt on every Google click. requestIdToken with the server client id is what makes the
     * returned account carry the ID token that firebaseAuthWithGoogle needs.
     */
    private void buildGoogleClient() {
        String clientId = getString(R.string.server_client_id);
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
    }


    /**
     * needEditProfile is checked first, so a user who must edit the profile goes straight there
     * without the blocked check. A blocked user gets a toast and cleared user data, and the
     * activity stays open so another login can be tried.
     */
    private void routeAfterLogin() {
        EventLogger.logEvent(getApplicationContext(),"login_success");

        if (DataManager.getInstance(getApplicationContext()).needEditProfile()) {
            openEditProfile();
            finish();
        } else {// login success
            if (DataManager.getInstance(getApplicationContext()).isAccountBlocked()) {
                ToastHelper.makeText(getApplicationContext(), getString(R.string.user_blocked), Toast.LENGTH_SHORT).show();
                clearSession();
            } else {
                openMain();
                finish();
            }
        }
    }

    /**
     * The "type_invite_login" extra tells the invitation screen it was opened from login. This
     * activity is not finished, so the user can come back.
     */
    private void openInviteCircle() {
        Bundle args = new Bundle();
        args.putString("extra_type", "type_invite_login");
        InputCircleInvitationActivity.launch(this, args);
    }


    /**
     * True only after a successful phone sign-in set loginType in the 1002 result branch.
     */
    private boolean isPhoneLogin() {
        return TextUtils.equals(loginType, "Phone Number");
    }

    private void openEditProfile() {
        Intent main = new Intent(this, EditProfileActivity.class);
        startActivity(main);
    }

    private void openMain() {
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
    }


    /**
     * Premium users return at once. Otherwise the billing screen opens with request code 1003, and
     * a true autoSub adds "extra_auto_sub". The secondary dialog shown for a 1003 RESULT_OK calls
     * back here with autoSub true.
     */
    private void launchSubscription(boolean autoSub) {
        Logger.logErrorTag("Billing", "signin launchSub() " + AppFlavorUtils.isPremiumUser(getApplicationContext()) + "   state : " + DataManager.getInstance(getApplicationContext()).isSubState());
        if (AppFlavorUtils.isPremiumUser(getApplicationContext())) {
            return;
        }

        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("extra_from", "from_open_app");
        if (autoSub) {
            intent.putExtra("extra_auto_sub", true);
        }
        startActivityForResult(intent, 1003);
    }

    private void registerEventBus() {
        // EventBus throws if the same subscriber is registered twice, so registration is skipped
        // when already done.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Binds the newly signed-in identity to the account already stored in DataManager: the stored
     * uid is the target and the bean's uid is sent as the bind uid.
     */
    private void bindAccount(UserBean userBean) {
        BindAccountRequest.Builder builder = new BindAccountRequest.Builder();
        builder.setUid(DataManager.getInstance(getApplicationContext()).getUserInfo().getUid());
        builder.setBindUid(userBean.getUid());
        builder.setAvatarUrl(userBean.getAvatarUrl());
        builder.setUserMail(userBean.getUserMail());
        builder.setUserNum(userBean.getUserNum());
        builder.setUserSource(userBean.getUserSource());

        HttpTask bindAccountRequest = builder.build();
        BindAccountResponse bindAccountResponse = new BindAccountResponse();
        bindAccountResponse.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String data) {
                // Starts as the generic bind failure, replaced only when the server says the
                // account is already bound.
                String error = getString(R.string.bind_failed);
                try {
                    Gson gson = new Gson();
                    BindAccountBean bindAccountBean = gson.fromJson(data, BindAccountBean.class);
                    // With ret 200 and no existing binding, the returned user info replaces the
                    // stored user. With ret 200 and an existing binding, the message changes to
                    // account_to_bind_exits. Any other ret shows bind_failed.
                    if (bindAccountBean.getRet() == 200) {
                        if (!bindAccountBean.getData().isBindExists()) {
                            DataManager.getInstance(getApplicationContext()).saveUserBean(bindAccountBean.getData().getUserInfo());
                            if (loginSource == 1) { //Google
                                EventLogger.logEvent(getApplicationContext(),"inv_code_user_bind_gmail_suc");
                            } else {
                                EventLogger.logEvent(getApplicationContext(),"inv_code_user_bind_facebook_suc");
                            }
                            // Returning from inside try still runs finally, so success also
                            // dismisses progress and finishes the activity.
                            return;
                        } else {
                            error = getString(R.string.account_to_bind_exits);
                        }
                    }
                    showError(error);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(getString(R.string.bind_failed));
                } finally {
                    dismissProgress();
                    finish();
                }
            }

            // Request-level failure: shows bind_failed but, unlike onMessage, leaves the activity
            // open so the user can retry.
            @Override
            public void onResponse(int responseCode, Response<String> response) {
                if (!isActive()) {
                    return;
                }
                dismissProgress();
                showError(getString(R.string.bind_failed));
            }
        });
        bindAccountRequest.setCancelSign("request_bind_account");
        bindAccountRequest.execute(34, bindAccountResponse);
    }

    /**
     * Kept as fields so onDestroy can detach the listener if the request is still in flight.
     */
    private DeviceTokenRequest deviceTokenRequest;
    private DeviceTokenResponse deviceTokenHandler;

    /**
     * Last step of a normal login; it relies on the user that onMessage has just saved. A missing
     * uid or an empty push token fails the login without sending any request.
     */
    private void registerDeviceToken() {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        UserBean userBean = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String uid = userBean != null ? userBean.getUid() : "";
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(deviceToken)) {
            EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
            dismissProgress();
            onLoginFailed();
            return;
        }
        DeviceTokenRequest.DeviceTokenBuilder builder = new DeviceTokenRequest.DeviceTokenBuilder();
        builder.setUid(uid);
        builder.setDeviceToken(deviceToken);
        deviceTokenRequest = builder.build();
        deviceTokenHandler = new DeviceTokenResponse();
        deviceTokenHandler.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String data) {
                try {
                    // The active check sits inside try so a reply arriving after the screen closed
                    // is ignored silently.
                    if (!isActive()) {
                        return;
                    }
                    dismissProgress();
                    // A reply without an integer "ret" throws JSONException, which the catch below
                    // turns into a login failure.
                    JSONObject response = new JSONObject(data);
                    int result = response.getInt("ret");
                    if (result == 200) {// success
                        if (isPhoneLogin()){
                            EventLogger.logEvent(SignInActivity.this,"login_success_phoneNumber");
                        }
                        EventLogger.logEvent(getApplicationContext(),"Devicetokenwithservice_suc");
                        // Only a ret of 200 from the token request completes the login and routes
                        // onward.
                        routeAfterLogin();
                    } else {//failed
                        EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
                        onLoginFailed();
                        if (isPhoneLogin()){
                            EventLogger.logEvent(SignInActivity.this,"SigninwithPhoneNumberfailed");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
                    onLoginFailed();
                    if (isPhoneLogin()){
                        EventLogger.logEvent(SignInActivity.this,"SigninwithPhoneNumberfailed");
                    }
                }

            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                if (!isActive()) {
                    return;
                }
                dismissProgress();
                onLoginFailed();
                EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
                if (isPhoneLogin()){
                    EventLogger.logEvent(SignInActivity.this,"SigninwithPhoneNumberfailed");
                }
            }
        });
        deviceTokenRequest.setCancelSign("DeviceToken_request");
        deviceTokenRequest.execute(1, deviceTokenHandler);
    }

    /**
     * Kept as fields so onDestroy can clear the listener on a late reply.
     */
    private SignInRequest signInRequest;
    private SignInResponse signInResponseHandler;

    /**
     * Sends the Firebase-derived bean plus whatever subscription receipt was last saved by
     * onPurchasesUpdated. The reply arrives in this activity's onMessage and onResponse.
     */
    private void signInWithService(UserBean userBean) {

        String receiptJson = DataManager.getInstance(getApplicationContext()).getSubReceipt();
        SignInRequest.Builder requestBuilder = new SignInRequest.Builder();
        requestBuilder.setUid(userBean.getUid());
        requestBuilder.setUsername(userBean.getUserName());
        requestBuilder.setUserMail(userBean.getUserMail());
        requestBuilder.setUserNum(userBean.getUserNum());
        requestBuilder.setAvatarUrl(userBean.getAvatarUrl());
        requestBuilder.setUserSource(userBean.getUserSource());
        requestBuilder.setUuid(userBean.getUuid());
        requestBuilder.setReceipt(receiptJson);
        signInRequest = requestBuilder.build();
        signInResponseHandler = new SignInResponse();
        signInResponseHandler.setListener(this);
        showProgress();
        signInRequest.setCancelSign("SignIn_request");
        signInRequest.execute(0, signInResponseHandler);
    }

    /**
     * Shown when the sign-in service answers 20203.
     */
    private void showNewCircleDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.account_no_share)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Reset runs on any dismissal, including back press or touching outside, not
                    // only the close button.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resetLoginState();
                    }
                })
                .create().show();
    }


    /**
     * Clears the bind id before showing the toast, so a bind id stored by handleFirebaseUser does
     * not survive a failed bind.
     */
    private void showError(final String message) {
        DataManager.getInstance(getApplicationContext()).setBindId("");
        ToastHelper.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves the activity open on the sign-in screen, so the user can pick a provider again.
     */
    private void onLoginFailed() {
        EventLogger.logEvent(getApplicationContext(),"login_failed");

        resetLoginState();
        ToastHelper.makeText(this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Lighter than resetLoginState: only DataManager user data is cleared, and the prefs stay as
     * they are.
     */
    private void clearSession() {
        DataManager.getInstance(getApplicationContext()).clearUserData();
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Builds the UserBean from the Firebase profile, filling the email from the Google account and
     * the name from the user_name string when they are empty. For example, a phone user with no
     * display name is sent with the user_name string as name and an empty avatar URL.
     */
    private void handleFirebaseUser(FirebaseUser user) {
        if (user != null) {
            String uid = user.getUid();
            String firebaseName = user.getDisplayName();
            String firebaseMail = user.getEmail();
            String firebaseNum = user.getPhoneNumber();
            String avatarUrl = "";
            Uri avatarUri = user.getPhotoUrl();
            if (avatarUri != null) {
                avatarUrl = avatarUri.toString();
            }
            // A new random UUID is made for each sign-in and also stored as the device uuid in
            // normal mode.
            String savedUuid = UUID.randomUUID().toString();
            if (TextUtils.isEmpty(firebaseMail) && !TextUtils.isEmpty(email)) {
                firebaseMail = email;
            }
            if (TextUtils.isEmpty(firebaseName)) {
                firebaseName = getString(R.string.user_name);
            }
            UserBean userBean = new UserBean();
            userBean.setUid(uid);
            userBean.setUserName(firebaseName);
            userBean.setUserNum(firebaseNum);
            userBean.setUserMail(firebaseMail);
            userBean.setAvatarUrl(avatarUrl);
            userBean.setUserSource(loginType);
            userBean.setUuid(savedUuid);
            // Normal mode saves the bean locally before the server call. Bind mode only records
            // the new uid as the bind id, because the stored user must remain the bind target.
            if (!bindAccountMode) {
                DataManager.getInstance(getApplicationContext()).saveUserBean(userBean);
                DataManager.getInstance(getApplicationContext()).setDeviceUuid(savedUuid);
            } else {
                DataManager.getInstance(getApplicationContext()).setBindId(uid);
            }

            // Phone logins (loginSource 2) log no provider event here.
            if (loginSource == 0) { //Facebook
                EventLogger.logEvent(getApplicationContext(),"fb_with_firebase_suc");
            } else if (loginSource == 1) {//Google
                EventLogger.logEvent(getApplicationContext(),"google_with_firebase_suc");
            }
            if (bindAccountMode) {
                bindAccount(userBean);
            } else {
                signInWithService(userBean);
            }
        } else {
            // Progress is dismissed here because the flow ends without any network request.
            dismissProgress();
            if (bindAccountMode) {
                showError(getString(R.string.bind_failed));
            } else {
                onLoginFailed();
            }
        }
    }

    /**
     * Closes this screen whenever an ExitAppEvent is posted, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ExitAppEvent(ExitAppEvent exitAppEvent) {
        finish();
    }

    /**
     * Handles the sign-in service reply: a null bean or any ret other than 200 or 20203 is a login
     * failure. With ret 20203 only the dialog is shown, with no failure event. Progress stays
     * visible on success because registerDeviceToken ends it.
     */
    @Override
    public void onMessage(String data) {
        if (!isActive()) {
            return;
        }
        try {
            Logger.logDebugTag("Billing", "json = " + data);
            Gson gson = new Gson();
            SignInBean signInBean = gson.fromJson(data, SignInBean.class);
            if (signInBean == null) {
                EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
                dismissProgress();
                onLoginFailed();
                return;
            }
            int ret = signInBean.getRet();
            if (ret == 20203) {
                dismissProgress();
                showNewCircleDialog();
                return;
            } else if (ret != 200) {
                EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
                dismissProgress();

                onLoginFailed();
                return;
            }
            SignInBean.DataBean signInBeanData = signInBean.getData();
            UserBean userBean = signInBeanData.getUserInfo();
            // When authenticationUser returns false for the returned uid, all stored data is wiped
            // before the new user and groups are saved.
            if (!DataManager.getInstance(getApplicationContext()).authenticationUser(userBean.getUid())) {
                DataManager.getInstance(getApplicationContext()).clearAllData();
            }
            DataManager.getInstance(getApplicationContext()).setNewUser(signInBeanData.isIsNewUser());
            DataManager.getInstance(getApplicationContext()).saveUserBean(userBean);
            DataManager.getInstance(getApplicationContext()).saveGroups(signInBeanData.getGroupsInfo());
            // A special user with a non-empty source gets its own uid as the bind id.
            if (!TextUtils.isEmpty(userBean.getUserSource()) && userBean.isSpecial()) {
                DataManager.getInstance(getApplicationContext()).setBindId(userBean.getUid() );
            }
            String receiptOwner = signInBeanData.getReceiptOwner();
            // A receipt owned by a different uid only triggers a warning toast for non-phone
            // logins; the login still continues.
            if (!TextUtils.isEmpty(receiptOwner) && !TextUtils.equals(receiptOwner, signInBeanData.getUserInfo().getUid())&&!isPhoneLogin()) {
                ToastHelper.makeText(getApplicationContext(), getString(R.string.account_no_share), Toast.LENGTH_SHORT).show();
            }
            EventLogger.logEvent(getApplicationContext(),"Signinwithservice_suc");
            registerDeviceToken();
        } catch (Exception e) {
            Logger.logDebugTag("Billing", "exception e = " + e.toString());
            Logger.logError("exception : " + e.toString());
            EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
            dismissProgress();
            onLoginFailed();
        }
    }

    /**
     * Purchases are sorted by time and scanned until the first one whose SKU is one of the four
     * subscription ids. A null or empty list clears the flag.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchasesList) {
        if (purchasesList != null && !purchasesList.isEmpty()) {
            CommonUtils.sortPurchasesByTime(purchasesList);
            for (Purchase purchase : purchasesList) {
                Logger.logErrorTag("Billing", "signin  onPurchasesUpdated() : " + purchase);
                String sku = purchase.getSku();
                if (sku.equals("sub_year1") || sku.equals("sub_week1") || sku.equals("sub_year_2") || sku.equals("sub_month_1")) {
                    hasSubscription = true;
                    break;
                }
            }
        } else {
            hasSubscription = false;
        }

        String receipt = "";
        List<OrderBean> orderBeanList = new ArrayList<>();
        // Every purchase, subscription or not, becomes an OrderBean. The receipt is the list's
        // toString, or an empty string when there are no purchases.
        if (purchasesList != null && purchasesList.size() > 0) {
            for (Purchase purchase : purchasesList) {
                OrderBean orderBean = new OrderBean();
                orderBean.orderId = purchase.getOrderId();
                orderBean.packageName = purchase.getPackageName();
                orderBean.productId = purchase.getSku();
                orderBean.purchaseTime = purchase.getPurchaseTime();
                orderBean.purchaseState = purchase.getPurchaseState();
                orderBean.purchaseToken = purchase.getPurchaseToken();
                orderBean.autoRenewing = purchase.isAutoRenewing();
                orderBean.acknowledged = purchase.isAcknowledged();
                orderBeanList.add(orderBean);
            }
            if (orderBeanList.size() > 0) {
                receipt = orderBeanList.toString();
            }
        }
        Logger.logError("receipt = " + receipt);
        DataManager.getInstance(getApplicationContext()).saveSubReceipt(receipt);

        boolean state = DataManager.getInstance(getApplicationContext()).isSubState();
        Logger.logErrorTag("Billing", "start ---> state = " + state + "    isNewSub = " + hasSubscription);

        // Because state already includes hasSubscription, the condition below is true exactly when
        // hasSubscription is true. For example, stored state true with no matching SKU still saves
        // false.
        state = state || hasSubscription;

        Logger.logErrorTag("Billing", "signin  state = " + state + "    isNewSub = " + hasSubscription);

        if (state && hasSubscription) {
            AppFlavorUtils.setSubscriptionState(getApplicationContext(), true);
        } else {
            AppFlavorUtils.setSubscriptionState(getApplicationContext(), false);
        }
        // Always attempted; launchSubscription itself returns early for premium users.
        launchSubscription(false);
    }

    /**
     * On any billing error the user is marked unsubscribed, and the billing screen is still
     * offered unless launchSubscription finds a premium user.
     */
    @Override
    public void onBillingError(int error) {
        Logger.logDebugTag("Billing", "signin  onBillingError()  " + error);
        AppFlavorUtils.setSubscriptionState(getApplicationContext(), false);
        launchSubscription(false);
    }

    /**
     * Request-level failure of the sign-in call, handled like a bad reply but only while the
     * activity is active.
     */
    @Override
    public void onResponse(int responseCode, Response<String> response) {
        if (!isActive()) {
            return;
        }
        dismissProgress();
        onLoginFailed();
        EventLogger.logEvent(getApplicationContext(),"Signinwithservicefailed");
    }

    @Override
    public void onBillingSetupFinished() {
        Logger.logDebugTag("Billing", "signin  onBillingClientSetupFinished()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                Logger.logDebug("GoogleSignInAccount task = " + task);
                // getResult throws ApiException when the picker failed or was cancelled, and the
                // catch sends that down the null-user failure path.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Logger.logDebug("GoogleSignInAccount account = " + account);
                EventLogger.logEvent(getApplicationContext(),"login_success_google");
                if (account != null) {
                    // Saved before Firebase sign-in so handleFirebaseUser can fall back to this
                    // address.
                    email = account.getEmail();
                }
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                EventLogger.logEvent(getApplicationContext(),"SigninwithGooglefailed");
                Logger.logErrorTag("Google sign in failed", e.toString());
                handleFirebaseUser(null);
            }

        } else if (requestCode == 1002) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            // A non-OK phone result only logs the provider error; no toast is shown and no stored
            // data is reset.
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    loginType = "Phone Number";
                }
                handleFirebaseUser(user);
            } else {
                if (response != null && response.getError() != null) {
                    Logger.logDebug("phoneLoginError:" + response.getError().getErrorCode() + "-->" + response.getError().getMessage());
                }
            }
        } else if (requestCode == 1003) {
            // Only a RESULT_OK from the billing screen shows the secondary subscribe dialog. Its
            // btn_report choice relaunches billing with auto subscribe, and the -100 flag finishes
            // this activity.
            if (resultCode == RESULT_OK) {
                EventLogger.logEvent(this,"sub_page_secondary_show");

                SubscribeDialogFragment dialogFragment = SubscribeDialogFragment.newInstance(startMethodFlag -> {
                    if (startMethodFlag == R.id.btn_report) {
                        launchSubscription(true);
                        EventLogger.logEvent(this,"sub_page_secondary_yearkly_click");
                    } else if (startMethodFlag == -100) {
                        finish();
                    }
                });

                dialogFragment.show(getSupportFragmentManager(), "subscribe");
            }
        }
    }

    /**
     * Created in onCreate with this activity passed in, and released in onDestroy.
     */
    private BillingHelper billingManager;

    @Override
    public void onClick(View v) {

        // Logged for every click, including close and invitation entry.
        EventLogger.logEvent(getApplicationContext(), "login_click");
        switch (v.getId()) {
            case R.id.enter_click:
                EventLogger.logEvent(getApplicationContext(),"inv_code_enter_click");
                openInviteCircle();
                break;
            case R.id.google_holder:
                // loginSource is set before starting the flow because handleFirebaseUser and
                // bindAccount read it to choose event names.
                loginSource = 1;
                EventLogger.logEvent(getApplicationContext(),bindAccountMode?"inv_code_user_bind_gmail_click":"login_click_google");
                buildGoogleClient();
                launchGoogleSignIn();
                break;
            case R.id.phone_number_holder:
                loginSource = 2;
                // The phone sign-in result comes back through onActivityResult with request code
                // 1002.
                PhoneUtils.startPhoneLogin(this, 1002);
                EventLogger.logEvent(this,"login_click_phoneNumber");
                break;
            case R.id.close_button:
                finish();
                break;
        }
        // Stored in prefs, so "login_first" is logged on the first click ever recorded, even if
        // that click was close.
        boolean isFirstClick = (boolean) PrefsHelper.getValue(getApplicationContext(), "login_first", false);
        if (!isFirstClick) {
            PrefsHelper.putValue(getApplicationContext(), "login_first", true);
            EventLogger.logEvent(getApplicationContext(),"login_first");
        }
    }

    private View googleButton;
    private ImageView closeButton;

    /**
     * Reads the bind flag before wiring views, because bind mode hides invitation entry and shows
     * the close button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        EventLogger.logEvent(getApplicationContext(),"login_activity_in");

        registerEventBus();
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            bindAccountMode = activityIntent.getBooleanExtra("show_bind_account", false);
        }
        firebaseAuth = FirebaseAuth.getInstance();
        billingManager = new BillingHelper(this, this);
        TextView tvPrivacyPolicy = findViewById(R.id.privacy_policy);
        // LinkMovementMethod makes the links inside the privacy policy text clickable.
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        googleButton = findViewById(R.id.google_holder);
        googleButton.setOnClickListener(this);

        View phoneButton = findViewById(R.id.phone_number_holder);
        phoneButton.setOnClickListener(this);
        TextView enterButton = findViewById(R.id.enter_click);
        enterButton.setOnClickListener(this);
        if (bindAccountMode) {
            enterButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels the sign-in and device-token requests by the cancel signs set before they ran, then
     * nulls their listeners so a reply already on its way cannot call back into this destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();

        HttpManager.getInstance().cancel("SignIn_request");
        HttpManager.getInstance().cancel("DeviceToken_request");
        // Null-checked because billingManager is only assigned once onCreate gets that far.
        if (billingManager != null) {
            billingManager.release();
        }

        if (googleButton != null) {
            googleButton.setOnClickListener(null);
        }

        if (signInResponseHandler != null) {
            signInResponseHandler.setListener(null);
        }
        if (deviceTokenHandler != null) {
            deviceTokenHandler.setListener(null);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
