/*
 * Base activity that registers each instance with the application object in onCreate and removes
 * it in onDestroy. Whenever content is set, it hooks up an optional swipe panel that finishes the
 * activity on a full swipe. It also manages one progress dialog per activity, created lazily by
 * showProgress, reused afterwards and dismissed in onStop. The destroyed flag set in onDestroy
 * blocks later dismissal and makes isAlive return false.
 */
package family.locator.find;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.acp.localpreferences.widgets.BaseCompatActivity;

import family.locator.find.util.DimenUtils;
import family.locator.find.thirdparty.swipe.SwipePanel;

public class BaseActivity extends BaseCompatActivity {

    private SwipePanel swipePanel;

    private boolean destroyed;

    private IFindApplication app;

    private BaseActivity activity;

    public ProgressDialog progressDialog;

    /**
     * Enables swipe-to-close when the layout contains a swipe panel.
     */
    private void initSwipePanel() {
        // onContentChanged runs after each content change, so the panel is looked up again for the
        // new layout; layouts without this view leave swipePanel null.
        swipePanel = findViewById(R.id.swipe_panel);
        if (swipePanel == null) {
            return;
        }
        swipePanel.setLeftEdgeSize(DimenUtils.getLeftEdgeSize(getApplicationContext()));
        swipePanel.setOnFullSwipeListener(direction -> {
            finish();
            swipePanel.close(false);
        });
    }

    public void unregisterActivity(Activity activity) {
        // app is assigned in onCreate, so calls made before then do nothing.
        if (app != null) {
            app.removeActivity(activity);
        }
    }

    public void notifyAppStopped() {
        if (app != null) {
            app.onAppStopped();
        }
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Swallow the first back press so the dialog cannot be dismissed by it.
            progressDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0);
        }

        // Any exception from show is printed and swallowed so the caller continues.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        initSwipePanel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The cast throws ClassCastException if the application class does not implement
        // IFindApplication.
        app = (IFindApplication) getApplication();
        activity = this;
        registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that dismissProgress and isAlive see it from this point
        // on.
        destroyed = true;
        super.onDestroy();
        unregisterActivity(activity);
        if (swipePanel != null) {
            // Clearing the listener drops the lambda that calls finish on this activity.
            swipePanel.setOnFullSwipeListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog never stays up past onStop; callers must call showProgress again after
        // returning.
        dismissProgress();
    }

    public void registerActivity(Activity activity) {
        if (app != null) {
            app.addActivity(activity);
        }
    }


    public void dismissProgress() {
        // Dismiss only while the activity is not destroyed; after destruction the call is
        // skipped.
        if (progressDialog != null && progressDialog.isShowing() && !destroyed) {
            progressDialog.dismiss();
        }
    }

    public boolean isAlive() {
        // Returns false once the activity is destroyed or finish has been called.
        return !destroyed && !isFinishing();
    }



}
