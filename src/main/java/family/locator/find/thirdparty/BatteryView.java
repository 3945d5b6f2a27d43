/*
 * Shows a battery indicator built from child views inflated into this layout: an outline icon
 * chosen by level and charging state, a clip drawable for the fill, a charging icon and a
 * percentage label. onFinishInflate looks up the children. Before that the view fields are null,
 * and every update in setBatteryLevel checks for null and skips itself.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import family.locator.find.my.friends.R;

public class BatteryView extends RelativeLayout {
    //电池状态控件
    private ImageView mBatteryIv;
    /**
     * The drawable of this image must be a ClipDrawable, because initView casts it and would throw
     * ClassCastException otherwise.
     */
    private ImageView mElectricQuantity;

    //电池等级控件
    private TextView mBatteryLevelTv;

    //充电图标
    private ImageView mChargingIv;
    private View mBatteryRl;
    /**
     * Only the three-argument constructor sets this; the other two call super directly and leave
     * it null.
     */
    private Context mContext;
    /**
     * A ClipDrawable level runs from 0 to 10000. setBatteryLevel sets a higher level for a lower
     * battery.
     */
    private ClipDrawable mElectricClipDrawable;

    public BatteryView(Context context) {
        super(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * 电量空
     */
    private void batteryStatusDefault() {
        if (mElectricClipDrawable != null) {
            // Level 10000 shows the whole clip drawable, the same value setBatteryLevel uses for
            // 0%.
            mElectricClipDrawable.setLevel(10000);
        }
        if (mChargingIv != null) {
            // The empty state reuses the charging icon slot with a different image and hides the
            // percentage label.
            mChargingIv.setImageResource(R.drawable.ic_positioning_charging);
            mChargingIv.setVisibility(VISIBLE);
        }
        if (mBatteryLevelTv != null) {
            mBatteryLevelTv.setVisibility(View.GONE);
        }
    }

    private void initView() {
        mBatteryRl = findViewById(R.id.rl_battery);
        mBatteryIv = findViewById(R.id.iv_battery);
        mElectricQuantity = findViewById(R.id.iv_battery_value);
        mChargingIv = findViewById(R.id.iv_charging);
        mBatteryLevelTv = findViewById(R.id.tv_battery_level);
        mElectricClipDrawable = ((ClipDrawable) mElectricQuantity.getDrawable());
        // Starts at 10000, the same level setBatteryLevel uses for 0%.
        mElectricClipDrawable.setLevel(10000);
    }

    /**
     * 设置充电状态
     */
    private void setCharging(boolean charging) {
        if (mChargingIv != null) {
            // The charging image is set again on every call, which replaces any image
            // batteryStatusDefault set. When not charging the icon is INVISIBLE, so it still takes
            // up layout space.
            mChargingIv.setImageResource(R.drawable.ic_battery_charging_daynight);
            mChargingIv.setVisibility(charging ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * 设置电池电量
     */
    private void setLevel(int level) {
        if (mBatteryLevelTv != null) {
            mBatteryLevelTv.setText(level + "%");
            mBatteryLevelTv.setVisibility(VISIBLE);
        }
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
    }

    /**
     * @param isBatteryEmpty 电量是否为空
     * @param batteryLevel   电量值
     * @param batteryCharged 是否充电中，
     */
    public void setBatteryLevel(boolean isBatteryEmpty, int batteryLevel, boolean batteryCharged) {
        if (mBatteryRl != null) {
            // A negative level means there is no reading. The whole battery group is hidden and
            // nothing else changes.
            mBatteryRl.setVisibility(batteryLevel < 0 ? INVISIBLE : VISIBLE);
        }
        if (batteryLevel < 0) {
            return;
        }
        // The empty flag overrides the level, so batteryCharged and the level value are ignored
        // apart from the negative check above.
        if (isBatteryEmpty) {
            batteryStatusDefault();
        } else {
            // Below 20 uses the low icon and 20 to 100 uses the middle icon; while charging, both
            // ranges use the same charge icon. A level above 100 matches neither branch, so the
            // outline keeps its previous image.
            if (batteryLevel >= 0 && batteryLevel < 20) {
                if (mBatteryIv != null) {
                    mBatteryIv.setImageResource(
                            batteryCharged ? R.drawable.ic_battery_e_charge : R.drawable.ic_battery_low);
                }
            } else if (batteryLevel >= 20 && batteryLevel <= 100) {
                if (mBatteryIv != null) {
                    mBatteryIv.setImageResource(
                            batteryCharged ? R.drawable.ic_battery_e_charge : R.drawable.ic_battery_middle);
                }

            }
            // Clamps the level into 0 to 100, so for example 150 is shown as 100%.
            int batteryLevelFinal = (batteryLevel < 0 ? 0 : batteryLevel);
            batteryLevelFinal = batteryLevelFinal > 100 ? 100 : batteryLevelFinal;
            if (mElectricClipDrawable != null) {
                // The mapping is inverse: 75% gives 10000 - 7500 = 2500, 0% gives 10000 and 100%
                // gives 0.
                mElectricClipDrawable.setLevel(10000 - batteryLevelFinal * 100);
            }

            setCharging(batteryCharged);

            // The label shows the clamped value, not the raw argument.
            setLevel(batteryLevelFinal);
        }
    }

}
