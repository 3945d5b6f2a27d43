/*
 * A subscribe dialog. Its back button dismisses it, and its report button forwards the clicked
 * view id to the listener; any dismissal also reports ACTION_DISMISS. onCreateView starts a
 * looping reminder animation, a shake followed by a light sweep that restarts itself when it ends.
 * onDestroyView removes the listeners before cancelling, so the restart listener cannot fire
 * again. Only newInstance sets the listener. The framework uses the no-argument constructor when
 * it re-creates the fragment, and that leaves the listener null, so clicks are then not reported.
 */
package family.locator.find.thirdparty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import family.locator.find.R;
import family.locator.find.util.DimenUtils;

public class SubscribeDialogFragment extends DialogFragment {

    private OnActionClickedListener onActionClickedListener;
    private AnimatorSet reminderAnimator;
    /**
     * A negative code, separate from the positive resource ids passed for button clicks.
     */
    public static final int ACTION_DISMISS = -100;

    public interface OnActionClickedListener {
        void onActionClicked(int id);
    }


    public SubscribeDialogFragment() {
    }

    private SubscribeDialogFragment(OnActionClickedListener onActionClickedListener) {
        this.onActionClickedListener = onActionClickedListener;
    }

    public static SubscribeDialogFragment newInstance(OnActionClickedListener onActionClickedListener) {
        return new SubscribeDialogFragment(onActionClickedListener);
    }


    /**
     * The shake moves through damped offsets of 25, -25, 15, -15, 6 and -6 pixels over 1000 ms
     * after a 200 ms delay. The light view is then shown and swept from 42 dp left of its place to
     * the reminder's width over 1200 ms, and hidden again at the end.
     */
    private static AnimatorSet notifyToUserWithAnimation(Context context, View reminderView, View lightView) {

        ObjectAnimator animatorShake = ObjectAnimator.ofFloat(reminderView, "translationX",
                0f, 25f, -25f, 15f, -15f, 6f, -6f, 0f);
        animatorShake.setDuration(1000);
        animatorShake.setStartDelay(200);
        animatorShake.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (lightView != null) {
                    lightView.setVisibility(View.VISIBLE);
                }
            }
        });

        int reminderLength = context.getResources().getDimensionPixelOffset(R.dimen.subscribe_reminder_width);
        ObjectAnimator animatorLight = ObjectAnimator.ofFloat(lightView, "translationX",
                -DimenUtils.dpToPx(context, 42.0F), reminderLength);
        animatorLight.setDuration(1200);
        animatorLight.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (lightView != null) {
                    lightView.setVisibility(View.GONE);
                }
            }
        });

        final AnimatorSet animationSet = new AnimatorSet();
        // restart when finished so the hint keeps looping
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Restarts the whole sequence. cancel() also triggers this callback, which is why
                // onDestroyView removes all listeners first.
                animationSet.start();
            }
        });
        animationSet.playSequentially(animatorShake, animatorLight);

        return animationSet;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Without a dialog, for example when the fragment is shown embedded, no view is built.
        if (getDialog() == null) {
            return null;
        }

        // Must be requested before the dialog gets its content; DialogFragment sets the content
        // view after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = layoutInflater.inflate(R.layout.dialog_subscribe, viewGroup, false);
        view.findViewById(R.id.subscribe_back).setOnClickListener(v -> dismiss());

        View.OnClickListener onClickListener = v -> {
            if (onActionClickedListener != null) {
                onActionClickedListener.onActionClicked(v.getId());
            }
        };
        view.findViewById(R.id.btn_report).setOnClickListener(onClickListener);

        reminderAnimator = notifyToUserWithAnimation(requireContext(),
                view.findViewById(R.id.report_button_reminder),
                view.findViewById(R.id.report_button_reminder_light));
        reminderAnimator.start();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (reminderAnimator != null) {
            reminderAnimator.removeAllListeners();
            reminderAnimator.cancel();
            reminderAnimator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onActionClickedListener != null) {
            onActionClickedListener.onActionClicked(ACTION_DISMISS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        // Taps outside no longer close the dialog, but back presses still do because cancelable is
        // left unchanged.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
