/*
 * Lets a user name a new circle, sends a create request to the server, and then either hands the
 * new group back to the caller or opens the main screen. Entry goes through start, which opens
 * this screen only when DataManager.isSubState() is true and opens BillingActivity otherwise. The
 * create button checks the network, the name and the stored user id, then sends the request. Its
 * callback parses the reply, saves the returned groups in DataManager and calls finishCreate. The
 * "extra_from" value read in onCreate picks the per-source analytics events and decides how
 * finishCreate leaves the screen.
 */
package family.locator.find.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.ExitTutorialEvent;
import family.locator.find.net.CreateCircleCallback;
import family.locator.find.net.CreateGroupRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupsBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;

import org.greenrobot.eventbus.EventBus;
import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/*
 * Values of the "extra_from" extra, used to tag the analytics events:
 * map_pop, contact_location, all_groups, setting, tutorial, main_create, main_guide, region
 */
public class CreateCircleActivity extends SwipeBackActivity implements View.OnClickListener {

    private View cancelButton;
    private View createButton;
    private EditText nameInput;

    /**
     * Source tag from the launching intent. It stays null when the extra is absent, and then only
     * the generic analytics events are logged and finishCreate takes the MainActivity path.
     */
    private String from;

    /**
     * Always logs the generic page event first, then one source-specific event. For example, from
     * "map_pop" also logs "main_pop_create_circle_show". An empty or unlisted source logs only the
     * generic event.
     */
    private void trackPageShow() {
        EventLogger.logEvent(getApplicationContext(), "create_circles_page_show");
        if (TextUtils.isEmpty(from)) {
            return;
        }
        switch (from) {
            case "contact_location": {
                EventLogger.logEvent(getApplicationContext(), "contact_create_circle_show");
                break;
            }
            case "all_groups": {
                EventLogger.logEvent(getApplicationContext(), "group_create_circle_show");
                break;
            }
            case "main_guide": {
                EventLogger.logEvent(getApplicationContext(), "guide_create_circle_show");
                break;
            }
            case "main_create": {
                EventLogger.logEvent(getApplicationContext(), "main_create_circle_show");
                break;
            }
            case "map_pop": {
                EventLogger.logEvent(getApplicationContext(), "main_pop_create_circle_show");
                break;
            }
            case "setting": {
                EventLogger.logEvent(getApplicationContext(), "setting_create_circle_show");
                break;
            }
            case "tutorial": {
                EventLogger.logEvent(getApplicationContext(), "tutorial_create_circle_show");
                break;
            }
            case "region": {
                EventLogger.logEvent(getApplicationContext(), "region_create_circle_show");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_circle);
        Intent intent = getIntent();
        if (intent != null) {
            // from must be read before trackPageShow runs, because the tracking switch depends on
            // it.
            from = intent.getStringExtra(EXTRA_FROM);
        }
        initViews();
        trackPageShow();
    }

    @Override
    protected void onDestroy() {
        // Cancels any in-flight create request tagged with REQUEST_TAG, so a reply does not arrive
        // for a destroyed screen.
        HttpManager.getInstance().cancel(REQUEST_TAG);
        super.onDestroy();
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        if (createButton != null) {
            createButton.setOnClickListener(this);
        }
    }

    private void initViews() {
        cancelButton = findViewById(R.id.cancel_button);
        createButton = findViewById(R.id.create_button);
        nameInput = findViewById(R.id.name_input);
        cancelButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
    }

    /**
     * Runs three checks in order: network, non-empty name, stored user id. Each failing check
     * shows a toast and returns before showProgress, so there is never a progress dialog to
     * dismiss on those paths.
     */
    private void createCircle() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastHelper.makeText(this, getString(R.string.google_play_init_network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        String name = "";
        Editable editable = nameInput.getText();
        if (editable != null) {
            name = editable.toString();
        }
        // The name is not trimmed: TextUtils.isEmpty only tests for length 0, so "  " passes and
        // is sent as the group name.
        if (TextUtils.isEmpty(name)) {
            ToastHelper.makeText(this, getString(R.string.create_circle_name_empty), Toast.LENGTH_SHORT).show();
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
        // The progress dialog opens only once all checks pass. Every callback path below closes it
        // again.
        showProgress();
        CreateGroupRequest.Builder builder = new CreateGroupRequest.Builder();
        builder.setUid(uid);
        builder.setGroupName(name);
        HttpTask task = builder.build();
        final CreateCircleCallback createCircleCallback = new CreateCircleCallback();
        // The server reply arrives as raw JSON in onMessage. onResponse handles a request that did
        // not yield a usable message, and shows the generic failure toast.
        createCircleCallback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String message) {
                try {
                    // When isActive() is false the reply is ignored, but the finally block still
                    // calls dismissProgress.
                    if (!isActive()) {
                        return;
                    }
                    GroupInfoBean newGroup = null;
                    JSONObject jsonObject = new JSONObject(message);
                    // getInt throws JSONException when "ret" is missing. The exception goes to the
                    // catch below, which logs the failure event.
                    int ret = jsonObject.getInt("ret");
                    // The server's result code selects the message shown
                    if (ret == 10210 || ret == 10206) {
                        dismissProgress();
                        ToastHelper.makeText(CreateCircleActivity.this, getString(R.string.you_have_temp_group_create), Toast.LENGTH_SHORT).show();
                    } else if (ret == 10207) {
                        dismissProgress();
                        ToastHelper.makeText(CreateCircleActivity.this, getString(R.string.max_circle_count), Toast.LENGTH_LONG).show();
                    } else if (ret == 200) {
                        // On success the same JSON is parsed again with Gson into the full group
                        // list.
                        GroupsBean groupsBean = new Gson().fromJson(message, GroupsBean.class);
                        ArrayList<GroupInfoBean> groupInfoBeen = groupsBean.getData();
                        if (groupInfoBeen != null && !groupInfoBeen.isEmpty()) {
                            // The last entry of the returned list is taken as the new circle. With
                            // three groups in data, index 2 is used. If the list is null or empty,
                            // newGroup stays null and is still passed on.
                            newGroup = groupInfoBeen.get(groupInfoBeen.size() - 1);
                        }
                        // Only a caller from "contact_location" gets the new group marked as
                        // selected in DataManager.
                        if (TextUtils.equals(from, "contact_location")) {
                            DataManager.getInstance(getApplicationContext()).setSelectedGroupInfo(newGroup);
                        }
                        // The whole returned list replaces the stored groups, not just the new
                        // one.
                        DataManager.getInstance(getApplicationContext()).saveGroups(groupInfoBeen);
                        ToastHelper.makeText(CreateCircleActivity.this, getString(R.string.create_circle_success_new), Toast.LENGTH_SHORT).show();
                        // Success is logged before finishCreate, because finishCreate ends the
                        // activity.
                        trackPageSuccess();
                        finishCreate(newGroup);
                        return;
                    } else {
                        dismissProgress();
                        ToastHelper.makeText(CreateCircleActivity.this, getString(R.string.create_circle_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    trackPageFail();
                    ToastHelper.makeText(CreateCircleActivity.this, getString(R.string.create_circle_failed), Toast.LENGTH_SHORT).show();
                    return;
                } finally {
                    dismissProgress();
                }
            }

            @Override
            public void onResponse(int what, Response<String> response) {
                ToastHelper.makeText(CreateCircleActivity.this, getString(R.string.create_circle_failed), Toast.LENGTH_SHORT).show();
                dismissProgress();
                trackPageFail();
            }
        });
        task.setCancelSign(REQUEST_TAG);
        task.execute(6, createCircleCallback);
    }

    /**
     * A caller from "contact_location" receives RESULT_OK with the group under EXTRA_NEW_GROUP.
     * Every other source posts ExitTutorialEvent, which makes a subscribed
     * CreateCircleTutorialActivity finish. It then starts MainActivity with the new circle extras.
     * Both paths finish this screen.
     */
    private void finishCreate(GroupInfoBean groupInfoBean) {
        if (TextUtils.equals(from, "contact_location")) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_NEW_GROUP, groupInfoBean);
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            EventBus.getDefault().post(new ExitTutorialEvent());
            Intent mainIntent = new Intent(CreateCircleActivity.this, MainActivity.class);
            mainIntent.putExtra("new_circle", true);
            mainIntent.putExtra("new_circle_info", groupInfoBean);
            mainIntent.putExtra("new_circle_type", "create");
            startActivity(mainIntent);
        }
        finish();
    }

    /**
     * Cancel sign shared by createCircle's task and onDestroy. The two strings must match for
     * cancellation to work.
     */
    private static final String REQUEST_TAG = "CreateCircle_request";

    private static final String EXTRA_NEW_GROUP = "newGroupInfo";

    private static final String EXTRA_FROM = "extra_from";

    private static final String EXTRA_FROM_BILLING = "from_create_circle";

    /**
     * Opens this screen when DataManager.isSubState() is true, adding the source only if it is
     * non-empty. Otherwise it opens BillingActivity tagged "from_create_circle". Any exception
     * while starting is printed and swallowed, so the caller gets no signal.
     */
    public static void start(Activity activity, String from) {
        try {
            if (DataManager.getInstance(activity).isSubState()) {
                Intent intent = new Intent(activity, CreateCircleActivity.class);
                if (!TextUtils.isEmpty(from)) {
                    intent.putExtra(EXTRA_FROM, from);
                }
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, BillingActivity.class);
                intent.putExtra(EXTRA_FROM, EXTRA_FROM_BILLING);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-level pattern as trackPageShow, with "_click" names. It is logged when the create
     * button is tapped, before any validation runs.
     */
    private void trackPageClick() {
        EventLogger.logEvent(getApplicationContext(), "create_circles_page_click");
        if (TextUtils.isEmpty(from)) {
            return;
        }
        switch (from) {
            case "contact_location": {
                EventLogger.logEvent(getApplicationContext(), "contact_create_circle_click");
                break;
            }
            case "all_groups": {
                EventLogger.logEvent(getApplicationContext(), "group_create_circle_click");
                break;
            }
            case "main_guide": {
                EventLogger.logEvent(getApplicationContext(), "guide_create_circle_click");
                break;
            }
            case "main_create": {
                EventLogger.logEvent(getApplicationContext(), "main_create_circle_click");
                break;
            }
            case "map_pop": {
                EventLogger.logEvent(getApplicationContext(), "main_pop_create_circle_click");
                break;
            }
            case "setting": {
                EventLogger.logEvent(getApplicationContext(), "setting_create_circle_click");
                break;
            }
            case "tutorial": {
                EventLogger.logEvent(getApplicationContext(), "tutorial_create_circle_click");
                break;
            }
            case "region": {
                EventLogger.logEvent(getApplicationContext(), "region_create_circle_click");
                break;
            }
        }
    }

    /**
     * Same pattern with "_fail" names. It is called from the catch block and from onResponse.
     */
    private void trackPageFail() {
        EventLogger.logEvent(getApplicationContext(), "create_circles_page_fail");
        if (TextUtils.isEmpty(from)) {
            return;
        }
        switch (from) {
            case "contact_location": {
                EventLogger.logEvent(getApplicationContext(), "contact_create_circle_fail");
                break;
            }
            case "all_groups": {
                EventLogger.logEvent(getApplicationContext(), "group_create_circle_fail");
                break;
            }
            case "main_guide": {
                EventLogger.logEvent(getApplicationContext(), "guide_create_circle_fail");
                break;
            }
            case "main_create": {
                EventLogger.logEvent(getApplicationContext(), "main_create_circle_fail");
                break;
            }
            case "map_pop": {
                EventLogger.logEvent(getApplicationContext(), "main_pop_create_circle_fail");
                break;
            }
            case "setting": {
                EventLogger.logEvent(getApplicationContext(), "setting_create_circle_fail");
                break;
            }
            case "tutorial": {
                EventLogger.logEvent(getApplicationContext(), "tutorial_create_circle_fail");
                break;
            }
            case "region": {
                EventLogger.logEvent(getApplicationContext(), "region_create_circle_fail");
                break;
            }
        }
    }

    /**
     * Same pattern with "_suc" names. It is called only on a ret of 200.
     */
    private void trackPageSuccess() {
        EventLogger.logEvent(getApplicationContext(), "create_circles_page_suc");
        if (TextUtils.isEmpty(from)) {
            return;
        }
        switch (from) {
            case "contact_location": {
                EventLogger.logEvent(getApplicationContext(), "contact_create_circle_suc");
                break;
            }
            case "all_groups": {
                EventLogger.logEvent(getApplicationContext(), "group_create_circle_suc");
                break;
            }
            case "main_guide": {
                EventLogger.logEvent(getApplicationContext(), "guide_create_circle_suc");
                break;
            }
            case "main_create": {
                EventLogger.logEvent(getApplicationContext(), "main_create_circle_suc");
                break;
            }
            case "map_pop": {
                EventLogger.logEvent(getApplicationContext(), "main_pop_create_circle_suc");
                break;
            }
            case "setting": {
                EventLogger.logEvent(getApplicationContext(), "setting_create_circle_suc");
                break;
            }
            case "tutorial": {
                EventLogger.logEvent(getApplicationContext(), "tutorial_create_circle_suc");
                break;
            }
            case "region": {
                EventLogger.logEvent(getApplicationContext(), "region_create_circle_suc");
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click, whichever button was tapped.
        hideKeyboard(nameInput);
        switch (v.getId()) {
            case R.id.cancel_button: {
                // Cancel returns RESULT_OK without data. A caller expecting EXTRA_NEW_GROUP must
                // therefore treat a missing extra as "nothing created".
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            case R.id.create_button: {
                trackPageClick();
                createCircle();
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like cancel: RESULT_OK with no data. It returns true, so the default back
        // handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
