/*
 * Shows the app's modal dialogs and rate prompts: a failure message, a create-or-join circle
 * choice, a generic two-button confirm dialog, a permission-off notice, the rate-us prompt and the
 * one-time post-update summary. Each dialog inflates a layout, wraps it in a Dialog with the BLE
 * or center style, shows it, and then wires its buttons so that each click dismisses the dialog
 * before acting. The rate-us flow keeps its state in PrefsHelper values: per-trigger boolean
 * flags, a shared show counter, and a master flag that any rating clears. The rate and update
 * methods are instance methods, while the other entry points are static.
 */
package family.locator.find.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.bluetooth.DeviceRadarActivity;
import family.locator.find.event.UserRateUsEvent;
import family.locator.find.view.CreateCircleActivity;
import family.locator.find.view.FeedBackActivity;
import family.locator.find.view.InputCircleInvitationActivity;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("all")
public class AppDialogs {

    /**
     * Uses the default button action, which dismisses the dialog and finishes the calling
     * activity.
     */
    public static void showMessageDialog(Activity activity, int param) {
        showMessageDialogWithAction(activity, param, null);
    }

    /**
     * param is a string resource id whose text fills the placeholder of the failed-delivery
     * message template.
     */
    public static void showMessageDialogWithAction(Activity activity,
                                                   int param,
                                                   View.OnClickListener listener) {
        View childView = View.inflate(activity, R.layout.dialog_message_view, null);//得到加载view
        Dialog dialog = new Dialog(activity, R.style.DialogBLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(childView);
        dialog.show();
        TextView tvBody = childView.findViewById(R.id.tvSubtitle);
        tvBody.setText(activity.getString(R.string.message_delivery_message_failed_contact_support,
                activity.getString(param)));

        // A null listener becomes one that closes both the dialog and the activity, so the screen
        // behind it is left as well.
        if (listener == null) {
            listener = v -> {
                dialog.dismiss();
                activity.finish();
            };
        }
        View viewAction;
        viewAction = childView.findViewById(R.id.btnPositive);
        // A caller-supplied listener replaces the default completely, so it must dismiss the
        // dialog itself if the dialog should close.
        viewAction.setOnClickListener(listener);
    }

    public static void showCreateOrInviteDialog(Activity activity, String from) {
        View childView = View.inflate(activity, R.layout.dialog_create_circle_guide, null);//得到加载view
        Dialog dialog = new Dialog(activity, R.style.DialogBLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(childView);
        dialog.show();

        // The create button always passes "region" as its origin, while the invite button forwards
        // the caller's from value in the "extra_from" bundle key.
        childView.findViewById(R.id.btnCreateCircle).setOnClickListener(v -> {
            dialog.dismiss();
            CreateCircleActivity.start(activity, "region");
        });
        childView.findViewById(R.id.btnInvite).setOnClickListener(v -> {
            dialog.dismiss();
            Bundle params = new Bundle();
            params.putString("extra_from", from);
            InputCircleInvitationActivity.launch(activity, params);
        });
    }

    /**
     * The two button labels and the title take string resource ids and are resolved at once
     * against the context. The subtitle takes text as is, and unset fields stay null.
     */
    public static class DialogBuilder{
        private final Context context;
        private String primaryAction;
        private String secondaryAction;
        private String title;
        /**
         * Only this initializer sets the flag, so every dialog built from this builder ignores
         * touches outside it.
         */
        private boolean canceledOnTouchOutside = false;
        private String subtitle;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public String getPrimaryAction() {
            return primaryAction;
        }

        public String getSecondaryAction() {
            return secondaryAction;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public boolean isCanceledOnTouchOutside() {
            return canceledOnTouchOutside;
        }

        public DialogBuilder setPrimaryAction(int primaryAction) {
            this.primaryAction = context.getString(primaryAction);
            return this;
        }

        public DialogBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public DialogBuilder setSecondaryAction(int secondaryAction) {
            this.secondaryAction = context.getString(secondaryAction);
            return this;
        }

        public DialogBuilder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }
    }

    /**
     * Callbacks for showConfirmDialog; each runs after the dialog has already been dismissed.
     */
    public interface DialogActions{
        void onSecondaryClick();
        void onPrimaryClick();
    }

    /**
     * Fills the four text views from the builder (null fields give empty text) and returns the
     * shown dialog so the caller can close it. The back key can still cancel it without calling
     * either action.
     */
    public static Dialog showConfirmDialog(DialogBuilder builder, DialogActions actions) {
        View v = View.inflate(builder.getContext(), R.layout.dialog_make_family_trust_by_phone_view, null);
        TextView primaryAction = v.findViewById(R.id.btnPrimaryAction);
        TextView secondaryAction = v.findViewById(R.id.btnSecondaryAction);
        TextView titleView = v.findViewById(R.id.tvTitle);
        TextView subtitle = v.findViewById(R.id.tvSubtitle);
        primaryAction.setText(builder.getPrimaryAction());
        secondaryAction.setText(builder.getSecondaryAction());
        titleView.setText(builder.getTitle());
        subtitle.setText(builder.getSubtitle());

        Dialog confirmDialog = new Dialog(builder.getContext(), R.style.DialogBLE);
        confirmDialog.setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside());
        confirmDialog.setContentView(v);
        confirmDialog.show();
        // Dismissing first means an action that opens another dialog or screen never sees this one
        // still on top; a null actions object throws only when a button is clicked.
        primaryAction.setOnClickListener(v1 -> {
            confirmDialog.dismiss();
            actions.onPrimaryClick();
        });
        secondaryAction.setOnClickListener(v2 -> {
            confirmDialog.dismiss();
            actions.onSecondaryClick();
        });
        return confirmDialog;
    }

    /**
     * deviceName fills two placeholders in the description and one in the confirm label, so the
     * device name appears three times.
     */
    public static void showPermissionOffDialog(Activity activity,
                                               String deviceName,
                                               View.OnClickListener onSure) {
        View childView = View.inflate(activity, R.layout.dialog_permission_device_unbind_desc, null);
        if (childView == null) {
            return;
        }
        TextView tvDesc = childView.findViewById(R.id.tvSubtitle);
        TextView tvSure = childView.findViewById(R.id.tvSure);
        tvDesc.setText(activity.getString(
                R.string.safety_message_confirm_permission_from_message_off_from,
                deviceName, deviceName));
        tvSure.setText(activity.getString(R.string.common_title_frequently_contact_make_normal,
                deviceName));

        final Dialog dialog = new Dialog(activity, R.style.DialogBLE);
        dialog.setContentView(childView);
        dialog.setCanceledOnTouchOutside(false);
        // Touch-outside is off and the close icon only dismisses, which does not fire this
        // listener, so the close event is logged only when the dialog is cancelled with the back
        // key.
        dialog.setOnCancelListener(dialog1 -> {
            EventLogger.logEvent(activity, "permission_off_text_dialog_close");
        });
        dialog.show();
        childView.findViewById(R.id.icClose).setOnClickListener(v -> dialog.dismiss());
        tvSure.setOnClickListener(v -> {
            dialog.dismiss();
            // The callback receives the whole dialog view rather than the clicked button.
            onSure.onClick(childView);
        });
    }

    /**
     * Opens the feedback screen flagged as coming from the rate prompt; used for ratings below 4.
     */
    @SuppressWarnings("all")
    private void openFeedback(Activity activity) {
        Intent intent = new Intent(activity, FeedBackActivity.class);
        intent.putExtra("extra_from_rate_us", true);
        activity.startActivity(intent);
    }

    /**
     * Shows the rate prompt only while the master flag is true and fewer than three prompts have
     * been shown in total, across all triggers.
     */
    private void maybeShowRateUsByCount(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            boolean param = (boolean) PrefsHelper.getValue(activity, "pref_show_rate_us", true);
            if (param) {
                int count = (int) PrefsHelper.getValue(activity, "pref_show_rate_count", 0);
                // With a stored count of 2, the count becomes 3 and the dialog shows; the next
                // call reads 3 and does nothing.
                if (count < 3) {
                    count += 1;
                    PrefsHelper.putValue(activity, "pref_show_rate_count", count);
                    showRateUsDialog(activity);
                }
            }
        }
    }

    /**
     * Any failure while building or showing the dialog is caught and printed, so callers never see
     * an exception from it.
     */
    public void showRateUsDialog(Activity activity) {
        try{
            View v = View.inflate(activity, R.layout.dialog_rate_us_view, null);
            if (v == null) {
                return;
            }
            Dialog dialog = new Dialog(activity, R.style.DialogCenter);
            dialog.setContentView(v);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Width comes from a dimension resource and height wraps content, with the window
            // centered and the content behind dimmed to 30%.
            lp.width = activity.getResources().getDimensionPixelSize(R.dimen.confirm_dialog_width);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.3f;
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
            RatingBar ratingBar = v.findViewById(R.id.ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Any rating change closes the dialog and clears the master flag, so the
                    // count-based prompt never appears again.
                    dialog.dismiss();
                    PrefsHelper.putValue(activity, "pref_show_rate_us", false);
                    // A rating of 4 or 5 opens the store listing; a rating of 3.5 or lower opens
                    // the feedback screen instead.
                    if (rating >= 4) {
                        DialogHelper.openMarket(activity, activity.getPackageName());
                        if (activity instanceof DeviceRadarActivity) {
                            EventLogger.logEvent(activity, "find_device_rating_good");
                        }
                    } else {
                        openFeedback(activity);
                        if (activity instanceof DeviceRadarActivity) {
                            EventLogger.logEvent(activity, "find_device_rating_bad");
                        }
                    }
                    // Posted after either branch so that listeners learn a rating was given,
                    // whatever its value.
                    EventBus.getDefault().post(new UserRateUsEvent());
                }
            });
            // Cancel only dismisses; it changes no flags, so a later trigger can show the prompt
            // again until the count reaches three.
            TextView tvCancel = v.findViewById(R.id.cancel);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the release notes from the "release.log" asset once, titled with the installed version
     * name, and then clears its flag so that later calls skip it.
     */
    public void showUpdateSummary(Activity activity) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(activity);
        boolean show = prefs.getBoolean("pref_show_update_summary", true);
        if (show) {
            PackageInfo info;
            String desc;
            try {
                info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        16384);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
            // The asset text is read even when package info is missing, though it is used only if
            // the dialog is built.
            desc = CommonUtils.readAssetText(activity, "release.log");
            if (info != null) {
                View v = LayoutInflater.from(activity).inflate(R.layout.dialog_update_success_view, null);
                if (v == null) {
                    // Returning here skips the flag write below, so a failed inflate leaves the
                    // summary pending for the next call.
                    return;
                }
                TextView tvTitle = v.findViewById(R.id.tvTitle);
                TextView tvHistory = v.findViewById(R.id.tvClearHistory);
                TextView tvOK = v.findViewById(R.id.tvOK);
                tvTitle.setText(activity.getString(R.string.text_app_update_success, info.versionName));
                tvHistory.setText(desc);
                Dialog dialog = new Dialog(activity, R.style.DialogCenter);
                dialog.setContentView(v);
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = activity.getResources().getDimensionPixelSize(R.dimen.confirm_dialog_width);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                lp.dimAmount = 0.3f;
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialogWindow.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
                tvOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Every way of closing the dialog, whether by OK, back or an outside touch,
                // reaches this listener.
                dialog.setOnDismissListener(dialog1 -> {
                    DeviceManager.onUpdateSummaryDismissed(activity);
                });
            }
            // The flag is cleared even when package info was not found, so in that case no summary
            // is ever shown.
            prefs.edit()
                    .putBoolean("pref_show_update_summary", false)
                    .apply();
        }
    }

    /**
     * A one-shot trigger: the first call clears its flag and then runs the count-limited prompt
     * check, and later calls do nothing.
     */
    public void maybeShowRateUsAfterCheckIn(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            boolean param = (boolean) PrefsHelper.getValue(activity, "pref_bool_check_in", true);
            if (param) {
                PrefsHelper.putValue(activity, "pref_bool_check_in", false);
                maybeShowRateUsByCount(activity);
            }
        }
    }

    /**
     * Same one-shot pattern as the check-in trigger, with its own flag for region creation.
     */
    public void maybeShowRateUsAfterCreateRegion(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            boolean param = (boolean) PrefsHelper.getValue(activity, "pref_bool_create_region", true);
            if (param) {
                PrefsHelper.putValue(activity, "pref_bool_create_region", false);
                maybeShowRateUsByCount(activity);
            }
        }
    }

    /**
     * from selects which one-shot flag is consumed; a value other than "create" or "join" does
     * nothing.
     */
    public void maybeShowRateUsAfterGroupAction(Activity activity, String from) {
        if (activity != null && !activity.isFinishing()) {
            boolean paramCreate = (boolean) PrefsHelper.getValue(activity, "pref_bool_create_group", true);
            boolean paramJoin = (boolean) PrefsHelper.getValue(activity, "pref_bool_join_in_group", true);
            // From "create" with the create flag still true, that flag is cleared and the prompt
            // check runs. From "join" with the join flag true, the join flag is cleared. A second
            // "create" falls through to the join test, which fails, so nothing happens.
            if (!paramCreate || !TextUtils.equals(from, "create")) {
                if (paramJoin && TextUtils.equals(from, "join")) {
                    PrefsHelper.putValue(activity, "pref_bool_join_in_group", false);
                    maybeShowRateUsByCount(activity);
                }
            } else {
                PrefsHelper.putValue(activity, "pref_bool_create_group", false);
                maybeShowRateUsByCount(activity);
            }
        }
    }
}
