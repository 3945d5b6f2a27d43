/*
 * A bottom-anchored menu dialog with the entries tvCancel, tvAddHumans, tvAddPets and an optional
 * tvPush. newInstance stores the push flag in the arguments and the listener in a field.
 * onCreateView inflates the menu, gives every entry one click handler that dismisses the dialog
 * and reports the clicked view id, and slides the content up. onStart pins the window to the
 * bottom at full width.
 */
package family.locator.find.thirdparty;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import family.locator.find.my.friends.R;

public class BottomMenuDialogFragment extends DialogFragment {

    private static final String ARG_SHOW_PUSH = "arg_show_push";

    /**
     * The listener is kept only in a field, not in the arguments. A fragment that the system
     * recreates through the public constructor therefore has no listener, and clicks only dismiss
     * it.
     */
    private OnActionClickedListener onActionClickedListener;

    /**
     * Public no-argument constructor used when the fragment is recreated; it leaves the listener
     * null.
     */
    public BottomMenuDialogFragment() {
    }

    private BottomMenuDialogFragment(OnActionClickedListener onActionClickedListener) {
        this.onActionClickedListener = onActionClickedListener;
    }

    /**
     * needPush goes into the arguments bundle so it survives recreation, unlike the listener.
     */
    public static BottomMenuDialogFragment newInstance(boolean needPush, OnActionClickedListener onActionClickedListener) {
        BottomMenuDialogFragment dialog = new BottomMenuDialogFragment(onActionClickedListener);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_SHOW_PUSH, needPush);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no dialog, for example when the fragment is embedded instead of shown as a dialog,
        // no view is created.
        if (getDialog() == null) {
            return null;
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.pop_add_menu, container, false);
        View.OnClickListener clickListener = view1 -> {
            // Every entry dismisses first; tvCancel only dismisses, and any other id is passed on
            // to the listener.
            dismiss();
            if (onActionClickedListener != null && view1.getId() != R.id.tvCancel) {
                onActionClickedListener.onActionClicked(view1.getId());
            }
        };
        view.findViewById(R.id.tvCancel).setOnClickListener(clickListener);
        view.findViewById(R.id.tvAddHumans).setOnClickListener(clickListener);
        if (getArguments() != null) {
            boolean showPush = getArguments().getBoolean(ARG_SHOW_PUSH);
            // tvPush gets a click handler and is made visible only when the flag is true;
            // otherwise it keeps whatever visibility the layout gives it.
            if (showPush) {
                view.findViewById(R.id.tvPush).setOnClickListener(clickListener);
                view.findViewById(R.id.tvPush).setVisibility(View.VISIBLE);
            }
        }
        view.findViewById(R.id.tvAddPets).setOnClickListener(clickListener);
        // Animates the content from one full height of itself below its place up into position.
        slide(view, true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        // A transparent window background replaces the dialog's default frame around the layout.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    public void slide(View view, boolean isSlide) {
        // With isSlide true, Y moves from 1 to 0 times the view's own height, which brings it up
        // into place; false runs the other way and slides it out.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, isSlide ? 1 : 0, Animation.RELATIVE_TO_SELF, isSlide ? 0 : 1);
        translateAnimation.setDuration(400);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        // fillAfter keeps the view at the end position once the 400 ms animation ends.
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        view.startAnimation(translateAnimation);
    }

    public interface OnActionClickedListener {
        void onActionClicked(int resId);
    }

}
