/*
 * Gives one view both a click and a long press with an adjustable delay, worked out from raw touch
 * events. On DOWN, a runnable is posted on the given handler after the delay. Moving more than the
 * slop, lifting the finger or a cancel removes it. A one-element boolean array shared by the
 * listener and the runnable records whether the long press fired, so the following UP skips the
 * click. With a null handler no long press can fire, but UP still clicks.
 */
package family.locator.find.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class TouchHelper {

    /**
     * Attach both click and long-press to a view with control over long press delay (ms).
     */
    public static void attachTouchListener(final Handler mHandler,
                                           final View view,
                                           final View.OnClickListener clickListener,
                                           final View.OnLongClickListener longClickListener,
                                           final long longPressDelayMs) {
        // An array lets the flag be changed through a final reference shared by both objects.
        final boolean[] longPressed = { false };
        view.setOnTouchListener(new LongPressTouchListener(
                mHandler, longPressed, clickListener, longPressDelayMs, longClickListener, view));
    }

    static class LongPressTouchListener implements View.OnTouchListener {
        /**
         * The slop is compared with event coordinates, so it is in pixels.
         */
        private int touchSlop = 10;
        final android.os.Handler handler;
        final boolean[] longPressed;
        final View.OnClickListener clickListener;
        final long longPressDelayMs;
        final View.OnLongClickListener longClickListener;
        final View view;

        private int startX, startY;
        private Runnable longPressRunnable;

        LongPressTouchListener(android.os.Handler handler,
                               boolean[] longPressed,
                               View.OnClickListener clickListener,
                               long longPressDelayMs,
                               View.OnLongClickListener longClickListener,
                               View view) {
            this.handler = handler;
            this.longPressed = longPressed;
            this.clickListener = clickListener;
            this.longPressDelayMs = longPressDelayMs;
            this.longClickListener = longClickListener;
            this.view = view;
            // One runnable instance is kept so removeCallbacks can match the one that was posted.
            this.longPressRunnable = new LongPressRunnable(this);
        }

        static class LongPressRunnable implements Runnable {
            final LongPressTouchListener outer;
            LongPressRunnable(LongPressTouchListener outer) {
                this.outer = outer;
            }
            @Override
            public void run() {
                // With no long-click listener the flag stays false, so a long hold still ends in a
                // click on UP.
                if (outer.longClickListener != null) {
                    // The flag is set before the callback, so the click is suppressed even if the
                    // listener throws.
                    outer.longPressed[0] = true;
                    outer.longClickListener.onLongClick(outer.view);
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The flag is reset and any stale runnable from an earlier gesture is removed
                    // before a new one is posted.
                    longPressed[0] = false;
                    if (handler != null) handler.removeCallbacks(longPressRunnable);
                    startX = x;
                    startY = y;
                    if (handler != null) {
                        handler.postDelayed(longPressRunnable, longPressDelayMs);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving only cancels the pending long press; a drag that ends in UP still
                    // fires the click.
                    if (Math.abs(startX - x) > touchSlop || Math.abs(startY - y) > touchSlop) {
                        if (handler != null) handler.removeCallbacks(longPressRunnable);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (handler != null) handler.removeCallbacks(longPressRunnable);
                    if (!longPressed[0] && clickListener != null) {
                        clickListener.onClick(v);
                    }
                    break;
                // A cancelled gesture fires neither the click nor the long press.
                case MotionEvent.ACTION_CANCEL:
                    if (handler != null) handler.removeCallbacks(longPressRunnable);
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, so the view's own click and long-click handling
            // in onTouchEvent does not run.
            return true;
        }
    }
}
