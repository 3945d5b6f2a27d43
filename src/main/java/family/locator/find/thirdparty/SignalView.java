/*
 * Shows a signal percentage as a circle that grows between a default radius and a maximum radius,
 * with a second image pulsing outward behind it. onFinishInflate binds the child views, and
 * onLayout records the three radii from their measured widths. startAnimation then turns a
 * percentage into a target radius, updates the label and starts both animations; stopAnimation
 * clears them. mCurRadius is shared state: each call replaces it with the new radius, so the next
 * scale is relative to the previous size.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;

import java.text.DecimalFormat;

public class SignalView extends RelativeLayout {

    private TextView mSignalLevelTv;
    private ImageView mMaxSignalIv;
    private RoundedImageView mCurSignalIv;
    private ImageView mSpreadIv;

    /**
     * Starts at -1 so the first call is never skipped as a repeat, whether it passes 0 to 100 or
     * FAKE_SIGNAL.
     */
    private int mSignal = -1;
    private int mCurRadius;
    private int mMaxRadius;
    private int mDefaultRadius;

    /**
     * Sentinel value: the label shows "--" and the circles animate as if the signal were 0.
     */
    public static final int FAKE_SIGNAL = 1001;

    public SignalView(Context context) {
        this(context, null);
    }

    public SignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scales about the view's centre over 700 ms and holds the end frame through fillAfter. When
     * it ends, the layout width and height are set to the new diameter, which is twice mCurRadius.
     */
    private ScaleAnimation getScaleAnimation(float scale) {
        ScaleAnimation anim = new ScaleAnimation(1f, scale, 1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(700);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setStartTime(150);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurSignalIv == null) {
                    return;
                }
                ViewGroup.LayoutParams params = mCurSignalIv.getLayoutParams();
                params.height = mCurRadius * 2;
                params.width = mCurRadius * 2;

                mCurSignalIv.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return anim;
    }

    /**
     * Scales above 1.5 are reduced by 0.3, so 1.75 becomes 1.45. The scale and fade both repeat
     * without end, and each cycle runs 800 ms as set on the AnimationSet.
     */
    private AnimationSet getSpreadAnimation(float scale) {
        if (scale > 1.5) {
            scale = scale - 0.3f;
        }

        AnimationSet set = new AnimationSet(true);

        ScaleAnimation anim = new ScaleAnimation(1f, scale, 1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(-1);
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setRepeatCount(-1);

        set.setDuration(800);
        set.addAnimation(anim);
        set.addAnimation(alpha);
        set.setFillBefore(true);
        return set;
    }

    private void initView() {
        mSignalLevelTv = findViewById(R.id.signal_level);
        mMaxSignalIv = findViewById(R.id.max_signal);
        mCurSignalIv = findViewById(R.id.cur_signal);
        mSpreadIv = findViewById(R.id.iv_spread);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each radius is captured only while it is still zero, so the first non-zero measurement
        // sticks and later layouts do not overwrite it.
        if (mMaxSignalIv != null && mMaxRadius == 0) {
            mMaxRadius = mMaxSignalIv.getMeasuredWidth() / 2;
        }

        if (mCurSignalIv != null && mCurRadius == 0) {
            mCurRadius = mCurSignalIv.getMeasuredWidth() / 2;
        }

        if (mSpreadIv != null && mDefaultRadius == 0) {
            mDefaultRadius = mSpreadIv.getMeasuredWidth() / 2;
        }
    }

    public void startAnimation(int signal) {
        // can't get the layout
        if (mMaxRadius == 0 || mDefaultRadius == 0 || mCurRadius == 0) {
            return;
        }

        if (signal == mSignal) {
            return;
        }
        mSignal = signal;

        if (mSignalLevelTv != null) {
            mSignalLevelTv.setText(signal == FAKE_SIGNAL ? "--" : signal + "%");
        }
        if (signal == FAKE_SIGNAL) {
            signal = 0;
        }
        // Uses integer arithmetic. With max 100, default 40 and signal 50: 50*60/100 + 40 = 70.
        // That gives a spread scale of 70/40 = 1.75, and a current scale of 1.75 if mCurRadius was
        // 40.
        int newR = (signal * (mMaxRadius - mDefaultRadius)) / 100 + mDefaultRadius;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The value is rounded to two decimals. Commas are then replaced with dots because locales
        // that use a decimal comma would make Float.parseFloat throw.
        float spreadScale = Float.parseFloat(decimalFormat.format((float) newR / mDefaultRadius).replaceAll(",", "."));
        float curScale = Float.parseFloat(decimalFormat.format((float) newR / mCurRadius).replaceAll(",", "."));

        // Stored before animating, so the end listener sizes the view to this radius and the next
        // call scales relative to it.
        mCurRadius = newR;

        if (mSpreadIv != null) {
            // Clearing first stops the endlessly repeating spread from the previous signal before
            // the new one starts.
            mSpreadIv.clearAnimation();
            AnimationSet spreadSet = getSpreadAnimation(spreadScale);
            mSpreadIv.startAnimation(spreadSet);
        }
        if (mCurSignalIv != null) {
            mCurSignalIv.clearAnimation();
            ScaleAnimation scaleAnim = getScaleAnimation(curScale);
            mCurSignalIv.startAnimation(scaleAnim);
        }
    }

    public void stopAnimation() {
        if (mSpreadIv != null) {
            mSpreadIv.clearAnimation();
        }
        if (mCurSignalIv != null) {
            mCurSignalIv.clearAnimation();
        }
    }
}
