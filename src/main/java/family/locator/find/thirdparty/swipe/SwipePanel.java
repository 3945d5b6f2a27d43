/*
 * Detects a rightward drag begun at the left edge. onInterceptTouchEvent records the down point
 * and decides whether to take the gesture. onTouchEvent then moves the panel with the finger. On
 * release it either reports LEFT to the listener or snaps back through close. Both methods share
 * tracking, which becomes true only on ACTION_DOWN and is cleared by close.
 */
package family.locator.find.thirdparty.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Reports a drag that starts within the left edge and travels past half the panel's width.
 */
public class SwipePanel extends FrameLayout {

    public static final int LEFT = 0;

    public interface OnFullSwipeListener {
        void onFullSwipe(int direction);
    }

    private final int touchSlop;
    private int leftEdgeSize;
    private OnFullSwipeListener listener;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, the origin for every later dx.
     */
    private float downX, downY;
    private boolean tracking;

    public SwipePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLeftEdgeSize(int size) {
        leftEdgeSize = size;
    }

    public void setOnFullSwipeListener(OnFullSwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Clears tracking and returns the panel to its resting offset at once.
     */
    public void close(boolean animated) {
        tracking = false;
        setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            // getX is relative to the panel, so with leftEdgeSize 40 only a touch within 40 px of
            // its left side starts tracking. leftEdgeSize starts at 0, which allows only x = 0.
            tracking = listener != null && ev.getX() <= leftEdgeSize;
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && tracking) {
            float dx = ev.getRawX() - downX;
            // Takes the gesture once the finger has moved more than touchSlop to the right, and
            // further right than up or down. A mainly vertical move stays with the children.
            return dx > touchSlop && dx > Math.abs(ev.getRawY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) {
            return false;
        }
        // Clamped at 0, so dragging back past the start never moves the panel left.
        float dx = Math.max(0, ev.getRawX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                // On a 1080-px-wide panel, a release after a 600-px drag reports LEFT and leaves
                // the panel shifted; a 500-px drag snaps back.
                if (dx > getWidth() / 2f && listener != null) {
                    listener.onFullSwipe(LEFT);
                } else {
                    close(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                close(false);
                break;
        }
        // Returns true while tracking, so the rest of the gesture keeps coming here.
        return true;
    }
}
