/*
 * Lets the signed-in user change their display name and avatar. The avatar path runs from a
 * storage-permission check to the system image picker, then to a crop screen that writes a
 * temporary file, and then to an upload whose returned URL is stored through DataManager. The save
 * path compares DataManager's profile draft and the typed name against the UserBean loaded in
 * onCreate, and sends a profile-modify request only when they differ. The save callbacks and back
 * navigation both end in navigateAfterSave, which clears the draft and then either opens
 * MainActivity or just closes. Requests carry tags so onDestroy can cancel them, and the cropped
 * temp file is deleted there too.
 */
package family.locator.find.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpTask;
import family.locator.find.http.request.HttpManager;
import family.locator.find.net.ProfileModifyRequest;
import family.locator.find.net.ProfileResponse;
import family.locator.find.net.UploadAvatarRequest;
import family.locator.find.net.UploadAvatarResponse;
import family.locator.find.network.bean.ProfileBean;
import family.locator.find.network.bean.SignInBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.util.CacheFileUtils;
import family.locator.find.util.ContactIntentUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.LocationHelper;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;
import family.locator.find.helper.permission.PermissionUtils;
import toast.support.compat.widget.ToastHelper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class EditProfileActivity extends SwipeBackActivity implements View.OnClickListener, PermissionUtils.PermissionCallback {
    /**
     * Cancel signs attached to the upload and save tasks; onDestroy passes them to HttpManager to
     * cancel whatever is still pending.
     */
    private static final String TAG_UPLOAD_AVATAR = "EditProfile_1";
    private static final String TAG_SAVE_PROFILE = "EditProfile_2";

    /**
     * onActivityResult routes on this code, CROP_PIC and REQUEST_STORAGE_PERMISSION, so the three
     * values must stay distinct.
     */
    private static final int CHOOSE_PIC = 101;
    // request code the crop screen returns with
    private static final int CROP_PIC = 69;
    /**
     * Serves two flows: the runtime permission dialog, answered through onPermissionsGranted or
     * onPermissionsDenied, and the app settings screen, whose return arrives in onActivityResult
     * instead.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 2002;

    private View avatarLayout;
    private View avatarButton;
    private EditText nameEditText;
    private View saveButton;

    private RoundImageView avatarView;

    /**
     * Snapshot of the stored user taken once in onCreate. When it is null, hasProfileChanges
     * returns false and uploadAvatar returns early, so neither sends anything.
     */
    private UserBean user;

    // 裁剪的图片
    private String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        EventLogger.logEvent(getApplicationContext(), "profile_show");
        // The user is read before initViews because initViews fills the name field and the avatar
        // from it.
        user = DataManager.getInstance(getApplicationContext()).getUserInfo();
        initViews();
    }

    private void initViews() {
        avatarLayout = findViewById(R.id.layout_avatar);
        avatarView = findViewById(R.id.avatar);
        avatarButton = findViewById(R.id.ib_edit);

        nameEditText = findViewById(R.id.edittext);
        saveButton = findViewById(R.id.savebutton);

        avatarLayout.setOnClickListener(this);
        avatarButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // With no user the URL stays empty, but loadAvatar is still called, so the
        // default-drawable options are applied either way.
        String url = "";
        if (null != user) {
            nameEditText.setText(user.getUserName());
            nameEditText.requestFocus();
            // Moves the cursor to the end of the prefilled name. Any exception from setSelection
            // is swallowed so it cannot stop the rest of the view setup.
            try {
                nameEditText.setSelection(nameEditText.getText().length());
            } catch (Exception e) {
            }
            url = user.getAvatarUrl();
            // Writes the current name into DataManager's profile state. This matters because
            // hasProfileChanges returns false whenever the profile's name and avatar URL are both
            // empty.
            DataManager.getInstance(getApplicationContext()).setUserName(user.getUserName());
        }

        loadAvatar(url);
    }

    /**
     * Reached only after the storage permission is granted, and from onClick also after a network
     * check. The picked image comes back under CHOOSE_PIC.
     */
    private void openImagePicker() {
        startActivityForResult(ContactIntentUtils.getPickImageIntent(),
                CHOOSE_PIC);
    }

    /**
     * Without storage permission this returns silently and nothing is cropped. Otherwise a fresh
     * temp path replaces imagePath before the crop starts, and the CROP_PIC branch later checks
     * that this file was written.
     */
    private void cropImage(Uri uri) {
        if (!PermissionUtils.hasAllPermissions(getApplicationContext(), PermissionUtils.storagePermissions)) {
            return;
        }

        imagePath = CacheFileUtils.createTempImagePath(this);
        LocationHelper.startCrop(this, uri, Uri.fromFile(new File(imagePath)));
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, before the switch runs.
        hideKeyboard(nameEditText);
        switch (v.getId()) {
            case R.id.layout_avatar:
            case R.id.ib_edit:
                // Permission is checked before the network. A missing permission therefore starts
                // the request flow even when offline, and a later grant opens the picker with no
                // network check.
                if (!PermissionUtils.hasAllPermissions(getApplicationContext(), PermissionUtils.storagePermissions)) {
                    requestStoragePermission();
                    return;
                }

                if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    ToastHelper.makeText(this, getString(R.string.NetworkError), Toast.LENGTH_SHORT).show();
                    return;
                }

                openImagePicker();
                break;
            case R.id.savebutton:
                EventLogger.logEvent(getApplicationContext(), "profile_next_click");

                // An unchanged profile, or one with no user, skips the request and moves straight
                // on.
                if (hasProfileChanges()) {
                    saveProfile();
                } else {
                    navigateAfterSave();
                }
                break;
        }
    }

    /**
     * Once a permanent denial has been recorded, Android no longer shows the permission dialog, so
     * the user is sent to the app settings screen instead. Otherwise the runtime dialog is
     * requested. Both paths report back under REQUEST_STORAGE_PERMISSION.
     */
    private void requestStoragePermission() {
        // 没有权限
        if (!PermissionUtils.hasAllPermissions(this, PermissionUtils.storagePermissions)) {
            // This flag is set by onPermissionsDenied when the denial is permanent; nothing in
            // this class clears it.
            if (PrefsHelper.getPermissionFlag(getApplicationContext(), "pre_storage_denied_key")) {
                // 打开设置
                PermissionUtils.openAppSettings(this, REQUEST_STORAGE_PERMISSION);
                return;
            }
        }

        PermissionUtils.requestPermissions(this, REQUEST_STORAGE_PERMISSION, PermissionUtils.storagePermissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the raw result to PermissionUtils, passing this activity as the callback that
        // receives the granted or denied permission lists.
        PermissionUtils.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            openImagePicker();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial only records the permanent-denial flag. No message is shown and the picker
        // stays closed.
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }

        if (PermissionUtils.hasPermanentlyDenied(this, perms)) {
            PrefsHelper.savePermission(getApplicationContext(), "pre_storage_denied_key", true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_PIC:
                // 裁剪
                if (null != data && null != avatarView) {
                    // resultCode is not checked here; only a non-null result Intent matters. The
                    // crop then starts 200 ms later, posted to the avatar view, using the Uri the
                    // picker returned.
                    avatarView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cropImage(data.getData());
                        }
                    }, 200);
                }
                break;
            // Return from the app settings screen opened by requestStoragePermission. The picker
            // opens only if storage was granted there.
            case REQUEST_STORAGE_PERMISSION:
                if (!PermissionUtils.hasAllPermissions(getApplicationContext(), PermissionUtils.storagePermissions)) {
                    return;
                }
                openImagePicker();
                break;
            case CROP_PIC:
                // A failed or cancelled crop resets imagePath, so uploadAvatar has nothing to send
                // and onDestroy skips the delete.
                if (Activity.RESULT_OK == resultCode) {
                    // 裁剪成功
                    if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
                        ToastHelper.makeText(this, getString(R.string.crop_image_error), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The local crop path is stored before uploading. uploadAvatar reads imagePath
                    // again, checks that the file still exists, and sends it.
                    DataManager.getInstance(getApplicationContext()).setAvatarPath(imagePath);
                    uploadAvatar();
                } else {
                    imagePath = "";
                }
                break;
            default:
                break;
        }
    }

    /**
     * Glide shows default_avator while loading and when the load fails. The catch handles
     * exceptions thrown while building the request, such as Glide.with on a destroyed activity, by
     * setting the same drawable directly.
     */
    private void loadAvatar(String avatarUrl) {
        // Load avatar.
        try {
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.default_avator);
            options.error(R.drawable.default_avator);
            RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(avatarUrl);
            requestBuilder.apply(options);
            requestBuilder.into(avatarView);
        } catch (Exception e) {
            e.printStackTrace();
            avatarView.setImageResource(R.drawable.default_avator);
        }
    }

    /**
     * Needs both a uid and an existing crop file, and returns without showing progress if either
     * is missing. The reply is JSON with ret and data. On ret 200 the url inside data is stored
     * through DataManager, and the avatar view then loads the local crop file rather than that
     * remote URL.
     */
    private void uploadAvatar() {
        // 打开loading
        String uid = "";
        if (null != user) {
            uid = user.getUid();
        }

        if (TextUtils.isEmpty(uid) ||
                TextUtils.isEmpty(imagePath)) {
            return;
        }
        File file = new File(imagePath);
        if (!file.exists()) {
            return;
        }
        showProgress();

        final UploadAvatarRequest.Builder builder = new UploadAvatarRequest.Builder();
        builder.setUid(uid);
        builder.setImagePath(imagePath);
        HttpTask task = builder.build();
        UploadAvatarResponse response = new UploadAvatarResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String msg) {
                try {
                    // A reply that arrives after the activity stops being active is dropped, but
                    // the finally block still dismisses the progress.
                    if (!isActive()) return;

                    JSONObject json = new JSONObject(msg);
                    int ret = json.getInt("ret");
                    if (ret == 200) {
                        // data is read as a string and parsed again, so a url key inside it is
                        // required. getString also turns a nested object into its JSON text, so
                        // either form parses.
                        String data = json.getString("data");
                        JSONObject jsonData = new JSONObject(data);
                        String url = jsonData.getString("url");
                        DataManager.getInstance(getApplicationContext())
                                .setAvatarUrl(url);
                        loadAvatar(imagePath);
                    } else {
                        ToastHelper.makeText(EditProfileActivity.this, getString(R.string.upload_avatar_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(EditProfileActivity.this, getString(R.string.upload_avatar_error), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                dismissProgress();
                ToastHelper.makeText(EditProfileActivity.this, getString(R.string.upload_avatar_error), Toast.LENGTH_SHORT).show();
            }
        });
        task.setCancelSign(TAG_UPLOAD_AVATAR);
        task.execute(2, response);
    }

    @Override
    public void onBackPressed() {
        // super finishes first. navigateAfterSave then still starts MainActivity for a signed-in
        // user, who skips the setup.
        super.onBackPressed();

        navigateAfterSave();
    }

    /**
     * Always clears temp data. A signed-in user (the only one this first-time setup screen gets)
     * is sent on to MainActivity; anyone else just leaves this screen.
     */
    private void navigateAfterSave() {
        // 关闭loading
        dismissProgress();

        // The draft is cleared on every exit path, including after a failed save or an
        // offline-free skip.
        DataManager.getInstance(getApplicationContext()).clearProfile();
        // With no stored base info the screen simply closes through finishEditing, which clears
        // the draft a second time. Otherwise MainActivity is started before this activity
        // finishes.
        if (!DataManager.getInstance(getApplicationContext()).hasUserBaseInfo()) {
            finishEditing();
        } else {
            // 首页
            Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The profile draft is cleared after finishing.
     */
    private void finishEditing() {
        finish();

        DataManager.getInstance(getApplicationContext()).clearProfile();
    }

    /**
     * Returns true only when a user and an editable name exist, the draft holds a name or an
     * avatar URL, and either the typed name or the draft avatar URL differs from the stored
     * user's. For example, a stored name Home with the field still reading Home and the same
     * avatar URL gives false; typing Home2 gives true.
     */
    private boolean hasProfileChanges() {
        if (null == nameEditText) {
            return false;
        }
        Editable editable = nameEditText.getText();
        if (null == editable) {
            return false;
        }
        if (null == user) {
            return false;
        }

        ProfileBean profile = DataManager.getInstance(getApplicationContext())
                .getProfile();
        if (TextUtils.isEmpty(profile.getUserName()) &&
                TextUtils.isEmpty(profile.getAvatarUrl())) {
            return false;
        }

        // 判断两者是否一致，不一致认为有变更
        return (!TextUtils.equals(editable.toString(), user.getUserName()) ||
                !TextUtils.equals(profile.getAvatarUrl(), user.getAvatarUrl()));
    }

    /**
     * When offline it shows a toast and stays on the screen. Without a uid it navigates straight
     * on, and because progress is shown before that check, navigateAfterSave is what dismisses it.
     */
    private void saveProfile() {
        // 网络是否可用
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this, getString(R.string.NetworkError), Toast.LENGTH_SHORT).show();
            return;
        }

        // 打开loading
        showProgress();

        String uid = "";
        if (null != user) {
            uid = user.getUid();
        }
        if (TextUtils.isEmpty(uid)) {
            navigateAfterSave();
            return;
        }
        if (null != nameEditText) {
            Editable editable = nameEditText.getText();
            if (null == editable) {
                return;
            }
            // The typed name is written into the draft first. The draft's name, avatar URL and
            // share flag are then read back as the request body.
            DataManager.getInstance(getApplicationContext()).setUserName(editable.toString());
        }
        ProfileBean profile = DataManager.getInstance(getApplicationContext())
                .getProfile();

        ProfileModifyRequest.Builder builder = new ProfileModifyRequest.Builder();
        builder.setUid(uid);
        builder.setUsername(profile.getUserName());
        builder.setAvatarUrl(profile.getAvatarUrl());
        builder.setShare(profile.isShare());
        HttpTask task = builder.build();

        ProfileResponse response = new ProfileResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String msg) {
                try {
                    // A dropped reply still reaches the finally block, so navigateAfterSave runs
                    // even when the activity is inactive.
                    if (!isActive()) return;

                    Gson gson = new Gson();
                    SignInBean signInBean = gson.fromJson(msg, SignInBean.class);
                    // On ret 200 the reply replaces the stored new-user flag, user and groups. A
                    // null data object throws here and is handled by the catch, which shows the
                    // same toast as a non-200 ret.
                    if (null != signInBean && signInBean.getRet() == 200) {
                        SignInBean.DataBean data = signInBean.getData();
                        // 是否新用户
                        DataManager.getInstance(getApplicationContext())
                                .setNewUser(data.isIsNewUser());

                        DataManager.getInstance(getApplicationContext())
                                .saveUserBean(data.getUserInfo());
                        DataManager.getInstance(getApplicationContext())
                                .saveGroups(data.getGroupsInfo());
                    } else {
                        ToastHelper.makeText(EditProfileActivity.this, getString(R.string.create_group), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(EditProfileActivity.this, getString(R.string.create_group), Toast.LENGTH_SHORT).show();
                } finally {
                    // Navigation happens whether the save succeeded, failed or threw.
                    navigateAfterSave();
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                ToastHelper.makeText(EditProfileActivity.this, getString(R.string.create_group), Toast.LENGTH_SHORT).show();
                navigateAfterSave();
            }
        });
        task.setCancelSign(TAG_SAVE_PROFILE);
        task.execute(3, response);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pending requests are cancelled by their tags before super.onDestroy runs. The click
     * listeners are then detached, and the crop file is deleted if it exists.
     */
    @Override
    protected void onDestroy() {
        HttpManager.getInstance().cancel(TAG_UPLOAD_AVATAR);
        HttpManager.getInstance().cancel(TAG_SAVE_PROFILE);
        super.onDestroy();

        if (null != avatarLayout) {
            avatarLayout.setOnClickListener(null);
        }
        if (null != avatarButton) {
            avatarButton.setOnClickListener(null);
        }
        if (null != saveButton) {
            saveButton.setOnClickListener(null);
        }

        // imagePath is empty when no crop succeeded, so only the file of a completed crop is
        // removed.
        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
