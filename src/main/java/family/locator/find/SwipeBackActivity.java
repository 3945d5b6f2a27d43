/*
 * Base activity that adds swipe-to-close, a shared progress dialog and keyboard hiding, and
 * registers each instance with the application object. onCreate casts the Application to
 * IFindApplication and attaches the activity; onDestroy marks it destroyed and detaches it. The
 * destroyed flag gates dismissProgress and isActive. The swipe panel is wired in onContentChanged,
 * which follows each setContentView.
 */
package family.locator.find;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.acp.localpreferences.widgets.BaseActivity;

import family.locator.find.thirdparty.swipe.SwipePanel;
import family.locator.find.util.DimenUtils;

public class SwipeBackActivity extends BaseActivity {
    /**
     * Set in onCreate. Until then, the attach, detach and pause helpers do nothing because of
     * their null checks.
     */
    private IFindApplication findApplication;
    public ProgressDialog progressDialog;
    private SwipePanel swipePanel;
    private SwipeBackActivity self;
    private boolean destroyed;

    /**
     * Layouts without a view with id R.id.swipe_content get no swipe behaviour.
     */
    private void setupSwipePanel() {

        swipePanel = findViewById(R.id.swipe_content);
        if (swipePanel == null) {
            return;
        }
        swipePanel.setLeftEdgeSize(DimenUtils.getLeftEdgeSize(getApplicationContext()));
        swipePanel.setOnFullSwipeListener(new SwipePanel.OnFullSwipeListener() {
            @Override
            public void onFullSwipe(int direction) {
                // A full swipe in any direction finishes the activity and then closes the panel.
                SwipeBackActivity.this.finish();
                swipePanel.close(false);
            }
        });
    }

    /**
     * view must be non-null because its window token is read. Passing 0 as the flag gives no extra
     * hide options.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void attachToApp(Activity activity) {
        if (this.findApplication != null) {
            this.findApplication.attach(activity);
        }
    }

    public void detachFromApp(Activity activity) {
        if (this.findApplication != null) {
            this.findApplication.detach(activity);
        }
    }

    public void pauseApp() {
        if (this.findApplication != null) {
            this.findApplication.pause();
        }
    }

    /**
     * Dismissing only before destroy avoids touching a dialog whose window is being torn down.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !destroyed) {
            progressDialog.dismiss();
        }
    }

    /**
     * destroyed is set at the very start of onDestroy, so this turns false before super.onDestroy
     * runs, not after.
     */
    public boolean isActive() {
        return !destroyed && !isFinishing();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        setupSwipePanel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(8192);
        findApplication = (IFindApplication) getApplication();
        self = this;
        attachToApp(self);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so dismissProgress and isActive already treat the activity
        // as gone during teardown.
        destroyed = true;
        super.onDestroy();

        detachFromApp(self);

        if (swipePanel != null) {
            // Clearing the listener releases the anonymous listener, which refers to this activity
            // and its panel.
            swipePanel.setOnFullSwipeListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed whenever the activity stops, so showProgress must be called
        // again after the user returns.
        dismissProgress();
    }

    public void showProgress() {
        // The dialog is built once and reused, so later calls only show it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true for key code 4 on its first press consumes that key, so it
                    // never reaches the dialog's own handling. Repeats return false.
                    return keyCode == 4 && event.getRepeatCount() == 0;
                }
            });
        }
        // A failure while showing is printed and ignored, and the activity keeps running without
        // the dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
