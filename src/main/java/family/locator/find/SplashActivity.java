/*
 * Routes an app launch. A launch that only brings an existing task forward is closed at once.
 * Otherwise the launch is recorded, a Firebase dynamic-link lookup starts, and the user goes to
 * the main screen or the sign-in screen, depending on whether DataManager holds the user's base
 * info. Push extras on the launch intent are collected into a PushData and passed on to
 * MainActivity. Every path through onCreate ends with finish(), so this activity never stays on
 * the back stack.
 */
package family.locator.find;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.acp.localpreferences.widgets.BaseActivity;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import family.locator.find.common.firebase.push.PushData;
import family.locator.find.contacts.DataManager;
import family.locator.find.login.SignInActivity;
import family.locator.find.util.EventLogger;
import family.locator.find.util.Logger;
import family.locator.find.util.PrefsHelper;

public class SplashActivity extends BaseActivity {

    private void handleDynamicLink() {
        // The lookup is asynchronous and its listener is tied to this activity. A found link is
        // only saved through PrefsHelper.saveDeepLink, so nothing in onCreate waits for it.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, pendingDynamicLinkData -> {
            // The result is null when the intent carried no dynamic link, and a non-null result
            // may still have no link, hence both checks.
            if (pendingDynamicLinkData != null) {
                Uri deepLink = pendingDynamicLinkData.getLink();
                if (deepLink != null) {
                    EventLogger.logEvent(this,"invite_request_rece_link_click");
                    Logger.logDebug("dynamicLink:"+deepLink);

                    PrefsHelper.saveDeepLink(this, deepLink.toString());
                }
            }
        });

    }

    private PushData readPushData() {
        PushData pushData = null;
        // Returns null only when the intent has no extras. With any extras it returns a PushData,
        // even if no key matched and every field stays null.
        if (getIntent().getExtras() == null) {
            return null;
        }
        else {
            pushData = new PushData();
            // Keys other than the eight PushData keys are ignored. Each matched value is cast to
            // String, so a non-String extra under one of these keys throws ClassCastException.
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                if (TextUtils.equals(PushData.KEY_TITLE, key)) {
                    pushData.title = (String)value;
                }
                else if (TextUtils.equals(PushData.KEY_BODY, key)) {
                    pushData.body = (String) value;
                }
                else if (TextUtils.equals(PushData.KEY_TYPE, key)) {
                    pushData.type = (String) value;
                }
                else if (TextUtils.equals(PushData.KEY_SENDER_ID, key)) {
                    pushData.senderId = (String) value;
                }
                else if (TextUtils.equals(PushData.KEY_SENDER_NAME, key)) {
                    pushData.senderName = (String) value;
                }
                else if (TextUtils.equals(PushData.KEY_GROUP_ID, key)) {
                    pushData.groupId = (String) value;
                }
                else if (TextUtils.equals(PushData.KEY_LINK, key)) {
                    pushData.link = (String) value;
                }
                else if (TextUtils.equals(PushData.KEY_EXTRA, key)) {
                    pushData.extra = (String) value;
                }
            }
        }
        return pushData;
    }

    private void openMain() {
        PushData pushData = readPushData();
        // The incoming intent is reused instead of a fresh one, so its existing extras and data
        // travel on to MainActivity once the target class is changed.
        Intent it = getIntent();
        if (it == null) {
            it = new Intent();
        }
        // The parsed push data is attached only when it names a group. A push without a group id
        // reaches MainActivity with its raw extras only.
        if (pushData!= null && !TextUtils.isEmpty(pushData.groupId)) {
            it.putExtra(PushData.EXTRA_PUSH_DATA, pushData);
        }
        it.setClass(this, MainActivity.class);
        startActivity(it);
    }

    private void openSignIn() {
        Intent it = new Intent(this, SignInActivity.class);
        startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system brings an already running task to the front, this launch just closes, so
        // the existing screens show instead of a second routing pass.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Portrait is forced on every version except API level 26, where the requested orientation
        // is left as declared.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_splash);
        getWindow().setBackgroundDrawable(null);
        EventLogger.logEvent(getApplicationContext(),"app_launcher");

        handleDynamicLink();

        // Both branches start the next screen before the finish() below, so the splash is removed
        // while the next activity comes up.
        if (DataManager.getInstance(getApplicationContext()).hasUserBaseInfo()) {
            openMain();
        }
        else {
            openSignIn();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs the dynamic-link lookup again when a new intent is delivered to this instance.
        handleDynamicLink();
    }
}
