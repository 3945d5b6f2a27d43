/*
 * Shows first-run guides: the find-device prompt, the create-circle guide and the quick-feature
 * popup. Each is gated by a boolean in the settings preferences that defaults to true and is set
 * to false once the guide is used, so each guide appears at most once. Closing the create-circle
 * guide or the quick-feature popup posts GuideAddMemberEvent on the default EventBus, so the next
 * guide step can follow. Each show call checks that the activity is not finishing and catches and
 * prints any exception.
 */
package family.locator.find.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import family.locator.find.R;
import family.locator.find.common.firebase.upgrade.UpgradeChecker;
import family.locator.find.event.GuideAddMemberEvent;
import family.locator.find.view.CreateCircleActivity;
import family.locator.find.view.InputCircleInvitationActivity;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("all")
public class GuideDialogs {

    /**
     * Once hasUpgraded is true the ternary is true whatever guideAddMember holds, so the result
     * equals prompt && hasUpgraded. For example, an upgraded install whose find-device flag is
     * still set returns true.
     */
    public static boolean shouldShowFindDeviceGuide(Context context) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(context);
        boolean prompt = prefs.getBoolean("bool_guide_bt_find_device", true);
        boolean hasUpgraded = UpgradeChecker.hasVersionUpgraded(context);
        boolean guideAddMember = prefs.getBoolean("bool_guide_add_member", true);
        return (hasUpgraded && guideAddMember ? true : !guideAddMember) && prompt && hasUpgraded;
    }

    /**
     * A full-width dialog pinned to the top with an 80% dim; no buttons are wired, so it closes
     * only by an outside touch or the back key.
     */
    public void showGuideDialog(Activity activity) {
        try{
            View v = View.inflate(activity, R.layout.pop_view_find_device_guide, null);
            if (v == null) {
                return;
            }
            Dialog dialog = new Dialog(activity, R.style.DialogBLE);
            dialog.setContentView(v);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP;
            lp.dimAmount = 0.8f;
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFindDevicePopup(Activity activity, View anchor) {
        if (anchor == null) {
            return;
        }
        try{
            // The flag is read and then cleared before any check, so only the first call shows the
            // popup. It stays cleared even if the activity is finishing and the popup is never
            // shown, and later calls to shouldShowFindDeviceGuide return false.
            SharedPreferences sp = PrefsHelper.settingPrefs(activity);
            boolean prompt = sp.getBoolean("bool_guide_bt_find_device", true);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("bool_guide_bt_find_device", false);
            editor.apply();
            if (!prompt) {
                return;
            }
            int width;
            View popup = View.inflate(activity, R.layout.pop_view_find_device, null);
            Resources resources = activity.getResources();
            width = resources.getDimensionPixelSize(R.dimen.guide_dialog_find_device_width);
            int height = resources.getDimensionPixelSize(R.dimen.guide_dialog_find_device_height);
            final PopupWindow popupWindow = new PopupWindow(popup, width, height);
            popupWindow.setFocusable(true); //如果不设置setFocusable(true)点击对话框外部Dialog不会消失
            popupWindow.setOutsideTouchable(true);//如果不设置是屏幕外可点击的，默认二者都为false，这样只能切换页面才能销毁Dialog
            popup.findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            if (activity != null && !activity.isFinishing()) {
                // Drops the popup 24 pixels below the anchor's bottom edge, with no horizontal
                // shift.
                popupWindow.showAsDropDown(anchor, 0, 24);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A full-screen overlay with no dim; both the white-ball view and the close icon dismiss it.
     * The invite and create buttons open screens but leave the overlay open.
     */
    private void showCreateCircleGuide(Activity activity) {
        try {
            View childView = View.inflate(activity, R.layout.popup_window_create_circle_guide, null);//得到加载view
            Dialog dialog = new Dialog(activity, R.style.DialogBLE);
            dialog.setContentView(childView);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.TOP;
            lp.dimAmount = 0.0f;
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            View viewSetting = childView.findViewById(R.id.ivWhiteBallGuide);
            View viewFamily = childView.findViewById(R.id.btnInvite);
            View viewMember = childView.findViewById(R.id.btnCreateCircle);
            View viewClose = childView.findViewById(R.id.ivDismiss);
            viewSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            viewFamily.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInviteScreen(activity, "main_guide");
                    EventLogger.logEvent(activity, "guide_create_circle_join");
                }
            });
            viewMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCreateCircle(activity, "main_guide");
                    EventLogger.logEvent(activity, "guide_create_circle_create");
                }
            });
            viewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Every dismissal, including the back key and outside touches, logs the close event,
            // clears bool_guide_one and posts GuideAddMemberEvent, so the guide is marked done
            // however it ends.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EventLogger.logEvent(activity, "guide_create_circle_close");
                    SharedPreferences prefs = PrefsHelper.settingPrefs(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bool_guide_one", false);
                    editor.apply();
                    postGuideAddMemberEvent();
                }
            });
            // The show event is logged only when the dialog is actually shown.
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
                EventLogger.logEvent(activity, "guide_create_circle_show");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openInviteScreen(Activity activity, String from) {
        Bundle params = new Bundle();
        params.putString("extra_from", from);
        InputCircleInvitationActivity.launch(activity, params);
    }

    private void openCreateCircle(Activity activity, String from) {
        CreateCircleActivity.start(activity, from);
    }

    /**
     * Only the first guide flag is acted on: while bool_guide_one is true, the create-circle guide
     * is shown. The flag is cleared only on dismissal, so a guide that is never shown or closed
     * comes back on the next call.
     */
    public void showGuideIfNeeded(Activity activity) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(activity);
        boolean guide1 = prefs.getBoolean("bool_guide_one", true);
        boolean guide2 = prefs.getBoolean("bool_guide_two", true);
        boolean guide3 = prefs.getBoolean("bool_guide_three", true);
        boolean guide4 = prefs.getBoolean("bool_guide_four", true);

        if (guide1) {
            showCreateCircleGuide(activity);
            return;
        }
    }

    /**
     * Read-then-clear: the first call returns the stored value, true by default, and every later
     * call returns false.
     */
    public static boolean consumeQuickFeatureGuide(Activity activity) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(activity);
        boolean on = prefs.getBoolean("bool_guide_quick_feature", true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bool_guide_quick_feature", false);
        editor.apply();
        return on;
    }

    /**
     * Same read-then-clear pattern for the add-member guide flag.
     */
    public static boolean consumeAddMemberGuide(Context context) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(context);
        boolean on = prefs.getBoolean("bool_guide_add_member", true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bool_guide_add_member", false);
        editor.apply();
        return on;
    }

    private void postGuideAddMemberEvent() {
        EventBus.getDefault().post(new GuideAddMemberEvent());
    }

    /**
     * Reuses the find-device popup width; the y offset is negated so that the popup sits yOff
     * pixels higher than a plain drop-down below the anchor.
     */
    public void showQuickFeaturePopup(Activity activity, View anchor) {
        try{
            View popup = View.inflate(activity, R.layout.quick_feature_intro_popup, null);
            Resources resources = activity.getResources();
            int width = resources.getDimensionPixelSize(R.dimen.guide_dialog_find_device_width);
            int height = resources.getDimensionPixelSize(R.dimen.guide_quick_feature_popup_height);
            int xOff = resources.getDimensionPixelSize(R.dimen.guide_quick_feature_popup_x_off);
            int yOff = resources.getDimensionPixelSize(R.dimen.guide_quick_feature_popup_y_off);
            final PopupWindow popupWindow = new PopupWindow(popup, width, height);
            popupWindow.setFocusable(true); //如果不设置setFocusable(true)点击对话框外部Dialog不会消失
            popupWindow.setOutsideTouchable(true);//如果不设置是屏幕外可点击的，默认二者都为false，这样只能切换页面才能销毁Dialog
            // Any dismissal, whether by the confirm button or an outside touch, posts
            // GuideAddMemberEvent.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    postGuideAddMemberEvent();
                }
            });
            popup.findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            if (activity != null && !activity.isFinishing()) {
                popupWindow.showAsDropDown(anchor, xOff, -yOff);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
