/*
 * Pull-to-refresh header for the SmartRefreshLayout library, showing a Lottie animation, a
 * refresh-state label and a found-device count. The layout is inflated in the constructor. The
 * refresh layout then calls onStateChanged to swap the label, onStartAnimator to play the
 * animation and onFinish to stop it, while the owner updates the count through setDeviceNum.
 */
package family.locator.find.bluetooth;

import android.content.Context;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

import family.locator.find.R;

public class DeviceRefreshHeader extends ConstraintLayout implements RefreshHeader {
    private LottieAnimationView animationView;
    private TextView refreshText;
    private TextView deviceCountText;

    public DeviceRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_refresh_header, this);
        animationView = findViewById(R.id.animation_view);
        deviceCountText = findViewById(R.id.tv_devices);
        refreshText = findViewById(R.id.tv_state);
        // The count starts at zero until setDeviceNum is called.
        deviceCountText.setText(context.getString(R.string.fm_device_no_found, 0));
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the header move together with the pulled content.
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int ... colors) {


    }

    @Override
    public void onStartAnimator(RefreshLayout kernel, int height, int maxDragHeight) {
        animationView.playAnimation();
    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int height) {

    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(RefreshLayout refreshLayout, int headerHeight, int maxDragHeight) {

    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case PullDownToRefresh:
                // Animates the label change on this layout before the text is replaced.
                TransitionManager.beginDelayedTransition(this);
                refreshText.setText(getContext().getString(R.string.pull_down_refresh));
                break;
            case ReleaseToRefresh:
                TransitionManager.beginDelayedTransition(this);
                refreshText.setText(getContext().getString(R.string.release_to_refresh));
                break;
            case Refreshing:
                TransitionManager.beginDelayedTransition(this);
                refreshText.setText(getContext().getString(R.string.refreshing));
                break;
            // Other states, such as finishing, keep the last label.
            default:
                break;
        }
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {

    }

    public void setDeviceNum(int size) {
        deviceCountText.setText(getContext().getString(R.string.fm_device_no_found, size));
    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        animationView.cancelAnimation();
        // The returned value is the delay in milliseconds before the header closes; 0 closes it
        // right away.
        return 0;
    }
}
