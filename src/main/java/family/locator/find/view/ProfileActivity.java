/*
 * Shows the signed-in user's profile and lets them change the nickname and avatar, bind a Google
 * or phone account through Firebase, sign out, or delete the account. Edits are staged in the
 * DataManager profile store. onCreate seeds it from the stored user, the name field writes every
 * edit into it, and the pick, crop and upload chain writes the uploaded avatar URL. updateUserInfo
 * sends the staged values and, on success, reloads the user and reseeds the store. For binding, a
 * click sets loginType and starts a sign-in flow; onActivityResult routes the result by request
 * code to onFirebaseUserReady, which builds a UserBean and calls bindAccount. The user field is
 * shared by nearly every method and is null when no user is stored.
 */
package family.locator.find.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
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
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;
import com.yalantis.ucrop.UCrop;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.UpdateUserInfoEvent;
import family.locator.find.net.BindAccountRequest;
import family.locator.find.net.BindAccountResponse;
import family.locator.find.net.DeleteAccountCallback;
import family.locator.find.net.DeleteAccountRequest;
import family.locator.find.net.LogoutRequest;
import family.locator.find.net.ProfileModifyRequest;
import family.locator.find.net.ProfileResponse;
import family.locator.find.net.SignOutCallback;
import family.locator.find.net.UploadAvatarRequest;
import family.locator.find.net.UploadAvatarResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.BindAccountBean;
import family.locator.find.network.bean.ProfileBean;
import family.locator.find.network.bean.SignInBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.util.CacheFileUtils;
import family.locator.find.util.ContactIntentUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.LocationHelper;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PhoneUtils;
import family.locator.find.util.PrefsHelper;
import family.locator.find.helper.permission.PermissionUtils;
import toast.support.compat.widget.ToastHelper;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ProfileActivity extends SwipeBackActivity implements View.OnClickListener, PermissionUtils.PermissionCallback {

    private View gmailBindView;
    private View bindHintView;
    private ImageView backButton;
    private RoundImageView avatarView;
    private EditText nameEditText;
    private TextView accountTextView;
    private View saveButton;
    private View signOutButton;
    private View deleteAccountButton;
    /**
     * Server-side user loaded in onCreate and replaced after a successful bind or profile update;
     * every request method reads its uid and treats a null user as an empty uid.
     */
    private UserBean user;
    /**
     * Set to "Google" or "Phone Number" only when Firebase returns a current user, and sent as the
     * user source by bindAccount.
     */
    private String loginSource;
    private String userEmail;
    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleSignInClient;
    //0: facebook, 1: google, 2:phone
    private int loginType = 0;
    /**
     * Path of the temporary cropped avatar file, or empty when there is none; onDestroy deletes
     * the file if the path is still set.
     */
    private String avatarPath = "";

    /**
     * The picker result comes back to onActivityResult under request code 101, which then starts
     * the crop.
     */
    private void launchImagePicker() {
        Intent intent = ContactIntentUtils.getPickImageIntent();
        startActivityForResult(intent, 101);
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in with it. The progress
     * shown here stays up until bindAccount's callback or the failure branch of
     * onFirebaseUserReady dismisses it.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount account) {

        EventLogger.logEvent(getApplicationContext(), "firebase_auth_google_start");
        showProgress();
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Stays null when sign-in fails or no current user exists, so
                        // onFirebaseUserReady takes its failure branch.
                        FirebaseUser firebaseUser = null;
                        if (task.isSuccessful()) {
                            firebaseUser = firebaseAuth.getCurrentUser();
                            if (firebaseUser != null) {
                                loginSource = "Google";
                            }
                        }
                        onFirebaseUserReady(firebaseUser);
                    }
                });
    }

    /**
     * Request code 1001 matches the Google branch of onActivityResult.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 1001);
    }

    /**
     * Requests an ID token for the web client id because firebaseAuthWithGoogle needs
     * account.getIdToken() to build the credential. The client is rebuilt on each Gmail bind
     * click.
     */
    private void initGoogleSignIn() {
        String webClientId = getString(R.string.default_web_client_id);
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, googleSignInOptions);
    }

    private void initViews() {
        avatarView = findViewById(R.id.user_avatar_view);
        nameEditText = findViewById(R.id.user_name_edit_view);
        accountTextView = findViewById(R.id.user_account_text_view);
        backButton = findViewById(R.id.back_view);
        saveButton = findViewById(R.id.save_button);
        signOutButton = findViewById(R.id.sign_out_account_button);
        deleteAccountButton = findViewById(R.id.delete_account_button);

        // The phone bind row starts the phone login flow handled under request code 1002.
        View phoneLayout = findViewById(R.id.user_bind_phone_view);
        phoneLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
        // Each edit is written to the staged profile name, so hasUnsavedChanges and updateUserInfo
        // compare and send what is currently typed.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    DataManager.getInstance(getApplicationContext()).setUserName(s.toString());
                }
            }
        });

        // Must be set before a Google sign-in result arrives, since firebaseAuthWithGoogle uses
        // it.
        firebaseAuth = FirebaseAuth.getInstance();
        bindHintView = findViewById(R.id.bind_account_container_view);
        gmailBindView = findViewById(R.id.user_bind_gmail_view);
        gmailBindView.setOnClickListener(this);
        // Needs the views found above and the user loaded by onCreate before this method.
        refreshUserInfo();
    }

    /**
     * Compares the staged profile with the server user. A staged name equal to the server name is
     * blanked first. A staged avatar path alone counts as a change. If the staged name and URL are
     * both empty, nothing counts. Otherwise the typed text and staged URL are compared with the
     * server values. Example: server name "Ann", typed "Bob" gives staged "Bob", which is kept and
     * differs from "Ann", so the result is true. Typing "Ann" back blanks the staged name; the URL
     * seeded by saveUserLocally still matches, so the result is false.
     */
    private boolean hasUnsavedChanges() {
        boolean hasUnsave = false;
        if (nameEditText == null) {
            return hasUnsave;
        }
        Editable nameText = nameEditText.getText();
        if (nameText == null) {
            return hasUnsave;
        }
        if (user == null) {
            return hasUnsave;
        }
        ProfileBean profile = DataManager.getInstance(getApplicationContext()).getProfile();
        // Blanks the name on the returned profile object so an unchanged name does not count as a
        // change by itself.
        if (TextUtils.equals(profile.getUserName(), user.getUserName())) {
            profile.setUserName("");
        }
        // A path staged by the crop result counts as unsaved even though uploadAvatar has already
        // run for it.
        if (!TextUtils.isEmpty(profile.getAvatarPath())) {
            hasUnsave = true;
            return hasUnsave;
        }
        if (TextUtils.isEmpty(profile.getUserName()) && TextUtils.isEmpty(profile.getAvatarUrl())) {
            return hasUnsave;
        }
        if (!TextUtils.equals(nameText.toString(), user.getUserName()) || !TextUtils.equals(profile.getAvatarUrl(), user.getAvatarUrl())) {
            hasUnsave = true;
        }
        return hasUnsave;
    }

    /**
     * Sends the current user's fields plus the bind id stored by onFirebaseUserReady. A ret other
     * than 200 or an existing binding shows a message and clears the bind id. Otherwise the
     * returned user info is saved and reloaded into user, and the views are refreshed.
     */
    private void bindAccount(UserBean userBean) {
        BindAccountRequest.Builder builder = new BindAccountRequest.Builder();
        builder.setUid(userBean.getUid());
        builder.setBindUid(DataManager.getInstance(getApplicationContext()).getBindId());
        builder.setAvatarUrl(userBean.getAvatarUrl());
        builder.setUserMail(userBean.getUserMail());
        builder.setUserNum(userBean.getUserNum());
        builder.setUserSource(userBean.getUserSource());
        HttpTask task = builder.build();
        BindAccountResponse response = new BindAccountResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String message) {
                try {
                    Gson gson = new Gson();
                    BindAccountBean bindAccountBean = gson.fromJson(message, BindAccountBean.class);
                    // A null parsed bean or null data throws here and is handled by the catch as a
                    // failed bind.
                    if (bindAccountBean.getRet() != 200) {
                        showMessageAndClearLogin(getString(R.string.bind_account_failed_message));
                    } else if (bindAccountBean.getData().isBindExists()) {
                        showMessageAndClearLogin(getString(R.string.bind_account_exists_message));
                    } else {
                        DataManager.getInstance(getApplicationContext()).saveUserBean(bindAccountBean.getData().getUserInfo());
                        user = DataManager.getInstance(getApplicationContext()).getUserInfo();
                        refreshUserInfo();
                        if (loginType == 1) {
                            EventLogger.logEvent(getApplicationContext(), "inv_code_user_bind_gmail_suc");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "inv_code_user_bind_facebook_suc");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageAndClearLogin(getString(R.string.bind_account_failed_message));
                } finally {
                    // Progress is dismissed on every outcome of onMessage, including parse
                    // failures.
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int i, Response<String> response) {
                // The error path shows the failed-bind message, but only while the activity is
                // still active.
                if (!isActive()) return;
                dismissProgress();
                showMessageAndClearLogin(getString(R.string.bind_account_failed_message));
            }
        });
        // Tag under which HttpManager can cancel this request.
        task.setCancelSign("request_bind_account");
        task.execute(34, response);
    }

    /**
     * Checks connectivity first. An empty uid clears the session and reports an expired login
     * without any request. Only ret 200 clears all stored data; every other ret, a parse error, or
     * the error callback shows the same error toast.
     */
    private void deleteAccount() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this, getString(R.string.connection_error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid)) {
            DataManager.getInstance(getApplicationContext()).clearSession();
            ToastHelper.makeText(this, getString(R.string.login_expired_message), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        DeleteAccountRequest.Builder builder = new DeleteAccountRequest.Builder();
        builder.setUid(uid);
        HttpTask task = builder.build();
        DeleteAccountCallback callback = new DeleteAccountCallback();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String s) {
                try {
                    if (!isActive()) return;
                    JSONObject object = new JSONObject(s);
                    int result = object.getInt("ret");
                    if (result == 200) {
                        DataManager.getInstance(getApplicationContext()).clearAllData();
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.account_success_delete_message), Toast.LENGTH_SHORT).show();
                    } else if (result == 10201) {
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.account_success_delete_error_message), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.account_success_delete_error_message), Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(ProfileActivity.this, getString(R.string.account_success_delete_error_message), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int i, Response<String> response) {
                ToastHelper.makeText(ProfileActivity.this, getString(R.string.account_success_delete_error_message), Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
        });
        // onDestroy cancels requests carrying this tag.
        task.setCancelSign("DeleteAccount");
        task.execute(5, callback);
    }

    /**
     * Follows the same pattern as deleteAccount, but an empty uid is treated as already signed
     * out, so the session is cleared and success is shown. On ret 200 only the session is cleared,
     * not all data as in deleteAccount.
     */
    private void signOutAccount() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this, getString(R.string.connection_error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid)) {
            DataManager.getInstance(getApplicationContext()).clearSession();
            ToastHelper.makeText(this, getString(R.string.sign_out_account_success_message), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        LogoutRequest.Builder builder = new LogoutRequest.Builder();
        builder.setUid(uid);
        HttpTask task = builder.build();
        SignOutCallback callback = new SignOutCallback();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String s) {
                try {
                    if (!isActive()) return;
                    JSONObject object = new JSONObject(s);
                    int result = object.getInt("ret");
                    if (result == 200) {
                        DataManager.getInstance(getApplicationContext()).clearSession();
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.sign_out_account_success_message), Toast.LENGTH_SHORT).show();
                    } else if (result == 10201) {
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.sign_out_account_failed_message), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.sign_out_account_failed_message), Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(ProfileActivity.this, getString(R.string.sign_out_account_failed_message), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int i, Response<String> response) {
                ToastHelper.makeText(ProfileActivity.this, getString(R.string.sign_out_account_failed_message), Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
        });
        // onDestroy cancels requests carrying this tag.
        task.setCancelSign("SignOutAccount");
        task.execute(4, callback);
    }

    /**
     * Once onPermissionsDenied has recorded a permanent denial, the system prompt would not
     * appear, so app settings are opened instead; onActivityResult re-checks under code 2002.
     * Otherwise a runtime request is made, and its result reaches onPermissionsGranted or
     * onPermissionsDenied through onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (!PermissionUtils.hasAllPermissions(this, PermissionUtils.storagePermissions)
                && PrefsHelper.getPermissionFlag(getApplicationContext(), "pre_storage_denied_key")) {
            PermissionUtils.openAppSettings(this, 2002);
        } else {
            PermissionUtils.requestPermissions(this, 2002, PermissionUtils.storagePermissions);
        }
    }

    /**
     * Flushes the typed name into the staged profile, then sends the staged name, avatar URL and
     * share flag. On success it saves the new-user flag, user and groups, reloads user, and
     * reseeds the staged profile through saveUserLocally so that hasUnsavedChanges turns false. It
     * then posts UpdateUserInfoEvent.
     */
    private void updateUserInfo() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this, getString(R.string.connection_error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid)) {
            ToastHelper.makeText(this, getString(R.string.update_user_info_failed_message), Toast.LENGTH_SHORT).show();
            return;
        }
        if (nameEditText != null) {
            Editable nameText = nameEditText.getText();

            if (nameText != null) {
                // Ensures the current text is staged even if the watcher has not written it yet.
                DataManager.getInstance(getApplicationContext()).setUserName(nameText.toString());
            }
        }

        ProfileBean profile = DataManager.getInstance(getApplicationContext()).getProfile();
        // An empty nickname is rejected locally before any progress or request.
        if (TextUtils.isEmpty(profile.getUserName())) {
            ToastHelper.makeText(this, getString(R.string.update_user_info_nickname_empty_message), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();
        ProfileModifyRequest.Builder builder = new ProfileModifyRequest.Builder();
        builder.setUid(uid);
        builder.setUsername(profile.getUserName());
        // The staged URL is the one stored by a successful uploadAvatar, or the server URL seeded
        // by saveUserLocally.
        builder.setAvatarUrl(profile.getAvatarUrl());
        builder.setShare(profile.isShare());
        HttpTask task = builder.build();
        ProfileResponse callback = new ProfileResponse();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String s) {
                try {
                    if (!isActive()) return;
                    Gson gson = new Gson();
                    SignInBean signInBean = gson.fromJson(s, SignInBean.class);
                    // Gson returns null for empty input, so that case and any ret other than 200
                    // both show the failure toast.
                    if (signInBean != null && signInBean.getRet() == 200) {
                        SignInBean.DataBean dataBean = signInBean.getData();
                        DataManager.getInstance(getApplicationContext()).setNewUser(dataBean.isIsNewUser());
                        DataManager.getInstance(getApplicationContext()).saveUserBean(dataBean.getUserInfo());
                        DataManager.getInstance(getApplicationContext()).saveGroups(dataBean.getGroupsInfo());
                        user = DataManager.getInstance(getApplicationContext()).getUserInfo();
                        saveUserLocally();
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.update_user_info_success_message), Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new UpdateUserInfoEvent());
                    } else {
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.update_user_info_failed_message), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(ProfileActivity.this, getString(R.string.update_user_info_failed_message), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int i, Response<String> response) {
                ToastHelper.makeText(ProfileActivity.this, getString(R.string.update_user_info_failed_message), Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
        });
        // onDestroy cancels requests carrying this tag.
        task.setCancelSign("UpdateUserInfo");
        task.execute(3, callback);
    }

    /**
     * Returns silently when the uid or avatarPath is empty or the cropped file is missing. On ret
     * 200 it reads data.url from the response, stores it as the staged avatar URL for the next
     * updateUserInfo, and shows the local cropped file rather than the remote image.
     */
    private void uploadAvatar() {
        String uid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid)) return;
        if (TextUtils.isEmpty(avatarPath)) return;
        File avatarFile = new File(avatarPath);
        if (!avatarFile.exists()) return;
        showProgress();
        UploadAvatarRequest.Builder builder = new UploadAvatarRequest.Builder();
        builder.setUid(uid);
        builder.setImagePath(avatarPath);
        HttpTask task = builder.build();
        UploadAvatarResponse callback = new UploadAvatarResponse();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String s) {
                try {
                    if (!isActive()) return;
                    JSONObject object = new JSONObject(s);
                    int ret = object.getInt("ret");
                    if (ret == 200) {
                        String data = object.getString("data");
                        JSONObject dataObject = new JSONObject(data);
                        String avatarUrl = dataObject.getString("url");
                        Logger.logError("avatar_url = " + avatarUrl);
                        DataManager.getInstance(getApplicationContext()).setAvatarUrl(avatarUrl);
                        // Loads the local file, which is already on the device.
                        loadAvatar(avatarPath);
                    } else {
                        ToastHelper.makeText(ProfileActivity.this, getString(R.string.upload_avatar_failed_message), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(ProfileActivity.this, getString(R.string.upload_avatar_failed_message), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int i, Response<String> response) {
                dismissProgress();
                ToastHelper.makeText(ProfileActivity.this, getString(R.string.upload_avatar_failed_message), Toast.LENGTH_SHORT).show();
            }
        });
        task.execute(2, callback);
    }

    /**
     * Clears the staged profile and seeds it with the server name and avatar URL, making it the
     * baseline hasUnsavedChanges compares against. It is called from onCreate and after a
     * successful update, and does nothing with a null user.
     */
    private void saveUserLocally() {
        if (user == null) return;
        DataManager.getInstance(getApplicationContext()).clearProfile();
        DataManager.getInstance(this).setUserName(user.getUserName());
        DataManager.getInstance(this).setAvatarUrl(user.getAvatarUrl());
    }

    /**
     * For an invite-code user with base info, the sign-out button is hidden and the bind options
     * are shown; for everyone else it is the reverse. Returns early until initViews has found both
     * views.
     */
    private void updateAvatarVisibility() {
        if (bindHintView == null || signOutButton == null) return;
        if (DataManager.getInstance(getApplicationContext()).hasUserBaseInfo() && DataManager.getInstance(getApplicationContext()).isInviteCodeUser()) {
            signOutButton.setVisibility(View.GONE);
            bindHintView.setVisibility(View.VISIBLE);
        } else {
            signOutButton.setVisibility(View.VISIBLE);
            bindHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the bind id stored by onFirebaseUserReady, so a failed or rejected bind leaves none
     * behind.
     */
    private void showMessageAndClearLogin(String message) {
        DataManager.getInstance(getApplicationContext()).setBindId("");
        ToastHelper.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delete confirmation dialog; submit dismisses it before starting deleteAccount, and cancel
     * only dismisses.
     */
    private void showDeleteDialog() {
        final View rootView = View.inflate(this, R.layout.dialog_delete_acct_layout, null);
        if (rootView == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TransparentDialog);
        builder.setView(rootView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        rootView.findViewById(R.id.btn_submit).setOnClickListener(v -> {
            dialog.dismiss();
            deleteAccount();
        });
    }

    /**
     * Accepts either a local file path or a remote URL, with the placeholder shown while loading
     * and on error. The catch also falls back to the placeholder, for example when Glide.with
     * throws for a destroyed activity.
     */
    private void loadAvatar(String path) {
        try {
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_avatar_placeholder);
            options.error(R.drawable.icon_avatar_placeholder);
            RequestBuilder<Drawable> request = Glide.with(this).load(path);
            request.apply(options);
            request.into(avatarView);
        } catch (Exception e) {
            e.printStackTrace();
            avatarView.setImageResource(R.drawable.icon_avatar_placeholder);
        }
    }

    /**
     * Cannot be closed by an outside touch, cancel, or the back key, so the user must choose.
     * Cancel discards the staged name, URL and path, then finishes. Submit runs updateUserInfo and
     * leaves the screen open.
     */
    private void showExitDialog() {
        final View rootView = View.inflate(this, R.layout.dialog_update_profile_layout, null);
        if (rootView == null) return;
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Transparent50Dialog)
                .setView(rootView).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            DataManager.getInstance(getApplicationContext()).setUserName("");
            DataManager.getInstance(getApplicationContext()).setAvatarUrl("");
            DataManager.getInstance(getApplicationContext()).setAvatarPath("");
            finish();
        });

        rootView.findViewById(R.id.btn_submit).setOnClickListener(v -> {
            dialog.dismiss();
            updateUserInfo();
        });

        // swallow the back key so the dialog must be answered
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (keyCode == 4 && event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        });

    }

    /**
     * Returns silently without storage permission. avatarPath is set to a new temporary path
     * before cropping so that the crop result handler can check that the file was written.
     */
    private void cropAvatar(Uri sourceUri) {
        if (!PermissionUtils.hasAllPermissions(getApplicationContext(), PermissionUtils.storagePermissions))
            return;
        avatarPath = CacheFileUtils.createTempImagePath(this);
        File file = new File(avatarPath);
        Uri destUri = Uri.fromFile(file);
        // The crop result returns to onActivityResult under UCrop.REQUEST_CROP.
        LocationHelper.startCrop(this, sourceUri, destUri);
    }

    /**
     * A null user means sign-in failed, so progress is dismissed and the failed-bind message is
     * shown. Otherwise a UserBean is built from the Firebase profile and the Firebase uid is
     * stored as the bind id, which bindAccount then sends as bindUid.
     */
    private void onFirebaseUserReady(FirebaseUser firebaseUser) {
        if (firebaseUser != null) {
            String uid = firebaseUser.getUid();
            String displayName = firebaseUser.getDisplayName();
            String email = firebaseUser.getEmail();
            String phoneNumber = firebaseUser.getPhoneNumber();
            Uri photoUri = firebaseUser.getPhotoUrl();
            String photoUrl = photoUri != null ? photoUri.toString() : "";
            // For a Google bind where Firebase gives no email, the address from the Google account
            // saved in onActivityResult is used instead.
            if (loginType == 1 && TextUtils.isEmpty(email) && !TextUtils.isEmpty(userEmail)) {
                email = userEmail;
            }
            UserBean userBean = new UserBean();
            // The uid is the existing server account's, not the Firebase uid, because the Firebase
            // account is being bound to it.
            userBean.setUid(user.getUid());
            userBean.setUserName(displayName);
            userBean.setUserNum(phoneNumber);
            userBean.setUserMail(email);
            userBean.setAvatarUrl(photoUrl);
            userBean.setUserSource(loginSource);
            DataManager.getInstance(getApplicationContext()).setBindId(uid);
            if (loginType == 0) {
                EventLogger.logEvent(getApplicationContext(), "fb_with_firebase_suc");
            } else if (loginType == 1) {
                EventLogger.logEvent(getApplicationContext(), "google_with_firebase_suc");
            }
            bindAccount(userBean);
        } else {
            dismissProgress();
            showMessageAndClearLogin(getString(R.string.bind_account_failed_message));
        }
    }

    /**
     * The local avatarPath shadows the field and only holds the URL to display, so the
     * cropped-file field is untouched. The account text prefers the email, then the phone number,
     * then empty; for example, an empty email and a number of "12345" shows "12345".
     */
    private void refreshUserInfo() {
        String avatarPath = "";
        if (user != null) {
            String mail = user.getUserMail();
            String num = user.getUserNum();
            String account = TextUtils.isEmpty(mail) ? (TextUtils.isEmpty(num) ? "" : num) : mail;
            accountTextView.setText(account);
            nameEditText.setText(user.getUserName());
            avatarPath = user.getAvatarUrl();
        }
        // With no user, an empty path is loaded.
        loadAvatar(avatarPath);
        updateAvatarVisibility();
    }

    /**
     * Records a permanent denial of the storage request so that requestStoragePermission opens
     * settings next time.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 2002 && PermissionUtils.hasPermanentlyDenied(this, perms)) {
            PrefsHelper.savePermission(getApplicationContext(), "pre_storage_denied_key", true);
        }
    }

    /**
     * Only the storage request (2002) launches the picker.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 2002) {
            launchImagePicker();
        }
    }

    /**
     * Routes results by request code: crop, image picker (101), return from app settings (2002),
     * Google sign-in (1001), and phone login (1002).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UCrop.REQUEST_CROP) {
            Logger.logDebug("resultCode = " + resultCode + "    data = " + data);
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK alone is not trusted; the cropped file must exist at avatarPath.
                if (TextUtils.isEmpty(avatarPath) || !new File(avatarPath).exists()) {
                    ToastHelper.makeText(this, getString(R.string.crop_avatar_failed_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Staging the path makes hasUnsavedChanges report a change.
                DataManager.getInstance(getApplicationContext()).setAvatarPath(avatarPath);
                uploadAvatar();
            } else {
                // A cancelled crop clears only the field; a path staged earlier stays in
                // DataManager.
                avatarPath = "";
            }
        } else if (requestCode == 101) {
            // Null data means nothing was picked.
            if (data == null) return;
            if (avatarView != null) {
                // Starts the crop 200 ms later through avatarView; it is skipped when avatarView
                // is null.
                avatarView.postDelayed(() -> cropAvatar(data.getData()), 200);
            }
        } else if (requestCode == 2002) {
            // Returning from app settings re-checks the permission before opening the picker.
            if (!PermissionUtils.hasAllPermissions(getApplicationContext(), PermissionUtils.storagePermissions))
                return;
            launchImagePicker();
        } else if (requestCode == 1001) {
            // On success, control passes to firebaseAuthWithGoogle and returns. An ApiException
            // falls through to onFirebaseUserReady(null), which reports the failure.
            FirebaseUser firebaseUser = null;
            try {
                Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
                Logger.logDebug("GoogleSignInAccount task = " + task);
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Logger.logDebug("GoogleSignInAccount account = " + account);
                EventLogger.logEvent(getApplicationContext(), "login_success_google");
                if (account != null) {
                    // The Google email is kept as a fallback for when the Firebase user of this
                    // Google bind carries none.
                    userEmail = account.getEmail();
                }
                firebaseAuthWithGoogle(account);
                return;
            } catch (ApiException e) {
                String exception = e.toString();
                EventLogger.logEvent(getApplicationContext(), "SigninwithGooglefailed");
                Logger.logErrorTag("Google sign in failed", exception);
            }
            onFirebaseUserReady(firebaseUser);
        } else if (requestCode == 1002) {
            // Only RESULT_OK continues. An error is logged and a plain cancel is ignored, both
            // without a message. RESULT_OK with no current Firebase user reaches the failure
            // branch.
            IdpResponse idpResponse = IdpResponse.fromResultIntent(data);
            FirebaseUser firebaseUser = null;
            if (resultCode == RESULT_OK) {
                firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser != null) {
                    loginSource = "Phone Number";
                }
            } else if (idpResponse != null && idpResponse.getError() != null) {
                Logger.logDebug("phoneLoginError:" + idpResponse.getError().getErrorCode() + "-->" + idpResponse.getError().getMessage());
                return;
            } else {
                return;
            }
            onFirebaseUserReady(firebaseUser);
        }
    }

    /**
     * The save prompt appears only when there are unsaved changes and the device is online, since
     * updateUserInfo would stop at its network check anyway.
     */
    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges() && NetworkUtils.isNetworkConnected(getApplicationContext())) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before handling any click.
        hideKeyboard(nameEditText);
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
            case R.id.save_button:
                updateUserInfo();
                break;
            case R.id.user_avatar_view:
                // Without permission, only the request is made; the picker then opens from
                // onPermissionsGranted or the settings return. The network check comes before
                // picking because upload follows the crop.
                if (!PermissionUtils.hasAllPermissions(getApplicationContext(), PermissionUtils.storagePermissions)) {
                    requestStoragePermission();
                    break;
                }
                if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    ToastHelper.makeText(this, getString(R.string.connection_error_message), Toast.LENGTH_SHORT).show();
                    break;
                }
                launchImagePicker();
                break;
            case R.id.user_bind_phone_view:
                // loginType must be set before the flow starts, since onFirebaseUserReady and
                // bindAccount read it when the result arrives.
                loginType = 2;
                PhoneUtils.startPhoneLogin(this, 1002);
                break;
            case R.id.user_bind_gmail_view:
                loginType = 1;
                EventLogger.logEvent(getApplicationContext(), "inv_code_user_bind_gmail_click");
                initGoogleSignIn();
                startGoogleSignIn();
                break;
            case R.id.sign_out_account_button:
                signOutAccount();
                break;
            case R.id.delete_account_button:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_layout);
        // Order matters: user must be loaded before saveUserLocally seeds the staged profile and
        // before initViews fills the fields from it.
        user = DataManager.getInstance(getApplicationContext()).getUserInfo();
        saveUserLocally();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancels the requests tagged UpdateUserInfo, SignOutAccount and DeleteAccount so that
        // their callbacks do not arrive after the screen is gone.
        HttpManager.getInstance().cancel("UpdateUserInfo");
        HttpManager.getInstance().cancel("SignOutAccount");
        HttpManager.getInstance().cancel("DeleteAccount");
        super.onDestroy();
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(null);
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }
        if (signOutButton != null) {
            signOutButton.setOnClickListener(null);
        }
        if (deleteAccountButton != null) {
            deleteAccountButton.setOnClickListener(null);
        }
        if (gmailBindView != null) {
            gmailBindView.setOnClickListener(null);
        }
        // Deletes the temporary cropped file; after a successful upload, the avatar URL is stored
        // on the server and no longer needs it.
        if (!TextUtils.isEmpty(avatarPath)) {
            File file = new File(avatarPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Forwards the result to PermissionUtils, which calls back onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }
}
