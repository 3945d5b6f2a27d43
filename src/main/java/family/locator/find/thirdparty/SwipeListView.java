/*
 * A ListView whose rows can be dragged left to reveal a strip of mRightViewWidth pixels (300 by
 * default) on their right, by scrolling each row's content. onInterceptTouchEvent records where a
 * gesture starts and which row it hit, keeping the row from the gesture before in mPreItemView.
 * onTouchEvent then decides once per gesture whether it is horizontal or vertical, makes the row
 * follow the finger, and on release snaps it open or closed through MoveHandler, which moves the
 * row in timed steps. mIsShown, mPreItemView and mCurrentItemView carry state from one gesture to
 * the next. Header and footer rows cannot be swiped unless the setters allow it.
 */
package family.locator.find.thirdparty;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 通过ListView的触摸事件修改Item布局从而达到显示或隐藏删除菜单按钮的目的
 *
 */
public class SwipeListView extends ListView {

    // 上一次点击的Item
    private View mPreItemView;

    // 当前点击的Item
    private View mCurrentItemView;

    // 滑动类型(true=水平；false=垂直)
    private Boolean mIsHorizontal;

    // 首次触摸时坐标
    private float mFirstX;
    private float mFirstY;

    // 删除按钮显示标志
    private boolean mIsShown;

    // 滑动的宽度
    private int mRightViewWidth = 300;

    /**
     * Total snap animation time in milliseconds; with mDurationStep it gives 100 / 10 = 10 frames
     * per snap.
     */
    private final int mDuration = 100;

    /**
     * Delay in milliseconds between animation frames, and also the distance below which a snap
     * jumps straight to its target.
     */
    private final int mDurationStep = 10;

    /**
     * While false, a gesture that starts on a footer row does not swipe.
     */
    private boolean mIsFooterCanSwipe = false;

    private boolean mIsHeaderCanSwipe = false;

    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 清除列表当前选中item的背景和高亮效果
     */
    private void clearPressedState() {
        // Called on release so that a row that was dragged does not stay highlighted as pressed.
        if (mCurrentItemView != null) mCurrentItemView.setPressed(false);
        setPressed(false);
        refreshDrawableState();
    }

    /**
     * 删除按钮隐藏方法
     *
     * @param view 控件
     */
    private void hiddenRight(View view) {
        if (view == null) {
            return;
        }
        // The message carries the row, its current scroll and a target of 0, which is the closed
        // position; mIsShown is cleared at once, before the animation ends.
        Message msg = new MoveHandler().obtainMessage();
        msg.obj = view;
        msg.arg1 = view.getScrollX();
        msg.arg2 = 0;
        msg.sendToTarget();
        mIsShown = false;
    }

    /**
     * 判断是否碰到了当前项item中的左空间
     *
     * @param x 按压时X坐标
     * @return boolean
     */
    private boolean isHitCurItemLeft(float x) {
        // Example: with a width of 1080 and a strip of 300, any x below 780 counts as the left
        // part of the row.
        return x < getWidth() - mRightViewWidth;
    }

    /**
     * 判断是否要禁用滑动功能
     */
    private boolean judgeFooterView(float x, float y) {
        if (mIsFooterCanSwipe) {
            return true;
        }
        int position = pointToPosition((int) x, (int) y);
        // pointToPosition gives -1 when no row is under the point, and -1 also passes this test,
        // so empty space is not treated as a footer.
        return position < getCount() - getFooterViewsCount();
    }

    /**
     * 判断是否要禁用滑动功能
     */
    private boolean judgeHeaderView(float x, float y) {
        if (mIsHeaderCanSwipe) {
            return true;
        }
        int position = pointToPosition((int) x, (int) y);
        // Negative positions pass, so a point over no row is not treated as a header.
        return position < 0 || position >= getHeaderViewsCount();
    }

    /**
     * 判断左右滚动还是上下滚动
     *
     * @param dX item X坐标距离
     * @param dY item Y坐标距离
     * @return boolean 是否继续
     */
    private boolean judgeScrollDirection(float dX, float dY) {
        // One axis must move more than 30 px and more than twice the other axis. Example: dX -40
        // and dY 15 is horizontal; dX -40 and dY 25 is undecided, so the method returns false and
        // the next MOVE tries again.
        if (Math.abs(dX) > 30 && Math.abs(dX) > Math.abs(dY) * 2) {
            mIsHorizontal = true;
            // Stops parent views from taking over the gesture once it is known to be a swipe.
            requestDisallowInterceptTouchEvent(true);
        } else if (Math.abs(dY) > 30 && Math.abs(dY) > Math.abs(dX) * 2) {
            mIsHorizontal = false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * item删除按钮的显示动画调用方法
     *
     * @param view 控件
     */
    private void showRight(View view) {
        if (view == null) {
            return;
        }
        Message msg = new MoveHandler().obtainMessage();
        msg.obj = view;

        msg.arg1 = view.getScrollX();
        // The target scroll is the strip width, which fully reveals the strip.
        msg.arg2 = mRightViewWidth;
        msg.sendToTarget();
        mIsShown = true;
    }

    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    /**
     * 隐藏已经展示的按钮
     */
    public void hideRightIfIsShowing() {
        if (mIsShown) {
            if (mCurrentItemView != null) hiddenRight(mCurrentItemView);
        }
    }

    /**
     * 拦截事件并处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int act = event.getAction();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                mIsHorizontal = null;
                mFirstX = x;
                mFirstY = y;
                int motionPosition = pointToPosition((int) x, (int) y);
                // A touch on empty space hits no row, so the previous and current rows are left
                // unchanged.
                if (motionPosition >= 0) {
                    View currentItemView = getChildAt(
                            motionPosition - getFirstVisiblePosition());
                    // Shifting the rows lets later code check whether an open strip belongs to a
                    // different row than the one just touched.
                    mPreItemView = mCurrentItemView;
                    mCurrentItemView = currentItemView;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIsShown) break;
                // On release with a strip open, the strip closes if the touch was on another row
                // or to the left of the strip; a tap on the strip itself leaves it open.
                if (mPreItemView != mCurrentItemView || isHitCurItemLeft(x)) {
                    System.out.println("1---> hiddenRight");
                    hiddenRight(mPreItemView);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = x - mFirstX;
                float dY = y - mFirstY;
                // Once the finger has moved at least 5 px on both axes, the rest of the gesture
                // goes to this list's onTouchEvent instead of the row's child views.
                if (Math.abs(dX) >= 5 && Math.abs(dY) >= 5) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * 计算item高度和listview动态计算高度
     *
     * @param widthMeasureSpec  宽度规格
     * @param heightMeasureSpec 不用
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size the MeasureSpec size bits can hold, so
        // AT_MOST with it lets the list take the full height of its content.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * 处理触摸拦截事件
     *
     * @param event 事件
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The start point is tested rather than the current one, so a gesture that began on a
        // header or footer never swipes.
        if (judgeFooterView(mFirstX, mFirstY) && judgeHeaderView(mFirstX, mFirstY)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    float dX = x - mFirstX;
                    float dY = y - mFirstY;
                    // 判断是否是处理左右滑动事件，然后再判断是滑动的当前项还是前一项，最后做显示或隐藏当前项删除按钮
                    if (mIsHorizontal != null || judgeScrollDirection(dX, dY)) {
                        if (mIsHorizontal) {
                            // 判断是否已经有删除按钮展示出来了
                            if (mIsShown) {
                                // 判断当前行是否已经展示删除按钮
                                if (mPreItemView != mCurrentItemView) {
                                    hiddenRight(mPreItemView);
                                }
                            }
                            // 展示删除按钮
                            if (mIsShown && mPreItemView == mCurrentItemView) {
                                // For a row that is already open, the drag is measured from the
                                // open position. Example: with a width of 300, dragging right by
                                // 100 gives -200, so the row scrolls to 200.
                                dX = dX - mRightViewWidth;
                            }
                            // The row only moves while the offset is strictly between -width and
                            // 0, so past either end it keeps its last position. Example: dX -120
                            // scrolls the row to 120.
                            if (dX < 0 && dX > -mRightViewWidth && mCurrentItemView != null) {
                                mCurrentItemView.scrollTo((int) -dX, 0);
                            }
                            // Consuming the event keeps the ListView from scrolling vertically
                            // during a swipe.
                            return true;
                        } else {
                            // A vertical gesture closes any open strip and lets the ListView
                            // scroll as usual.
                            if (mIsShown) hiddenRight(mPreItemView);
                            return super.onTouchEvent(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    clearPressedState();
                    // Closes the row that was open before when this gesture was not a horizontal
                    // swipe on that same row.
                    if (mIsShown && (mIsHorizontal == null || !mIsHorizontal
                            || mPreItemView != mCurrentItemView)) hiddenRight(mPreItemView);
                    if (mIsHorizontal == null || !mIsHorizontal) {
                        return super.onTouchEvent(event);
                    }
                    // The snap threshold is half the strip width, measured from the raw start
                    // point. Example: with 300, releasing 160 px left of the start opens the strip
                    // and 140 px closes it.
                    if (mFirstX - x > (mRightViewWidth / 2)) {
                        // 显示删除按钮
                        showRight(mCurrentItemView);
                    } else {
                        // 隐藏删除按钮
                        hiddenRight(mCurrentItemView);
                    }
                    // A cancelled copy of the event is passed to the ListView, so the release is
                    // not handled as an ordinary up event after a swipe.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancelEvent);
                    return true;
            }
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setFooterAndHeaderCanSwipe(boolean isFooterCanSwipe, boolean isHeaderCanSwipe) {
        mIsHeaderCanSwipe = isHeaderCanSwipe;
        mIsFooterCanSwipe = isFooterCanSwipe;
    }

    public void setFooterViewCanSwipe(boolean isFooterCanSwipe) {
        mIsFooterCanSwipe = isFooterCanSwipe;
    }

    public void setHeaderViewCanSwipe(boolean isHeaderCanSwipe) {
        mIsHeaderCanSwipe = isHeaderCanSwipe;
    }

    public void setRightViewWidth(int mRightViewWidth) {
        this.mRightViewWidth = mRightViewWidth;
    }

    /**
     * 滚动Item
     */
    @SuppressLint("HandlerLeak")
    class MoveHandler extends Handler {

        View view;
        /**
         * fromX is the current scroll, toX the target and stepX the pixels moved per frame; a
         * stepX of 0 means no snap is running.
         */
        int fromX, stepX = 0, toX;

        // 防止移动时多次点击造成移动混乱
        private boolean mIsInAnimation = false;

        /**
         * 动画结束后恢复相应的标记
         */
        private void animatioOver() {
            mIsInAnimation = false;
            stepX = 0;
        }

        /**
         * 处理平滑移动信息
         *
         * @param msg 消息
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean isFinish = false;
            // 为0时,说明这是新的移动请求,否则说明上次移动还没完成
            if (stepX == 0) {
                if (mIsInAnimation) {
                    return;
                }
                mIsInAnimation = true;
                view = (View) msg.obj;
                fromX = msg.arg1;
                toX = msg.arg2;
                // Example: from 0 to 300 gives 300 * 10 / 100 = 30 px per frame.
                stepX = (int) ((toX - fromX) * mDurationStep * 1.0 / mDuration);
                if (stepX < 0 && stepX > -1) {
                    stepX = -1;
                } else if (stepX > 0 && stepX < 1) {
                    stepX = 1;
                }
                // 如果捕捉到一个10像素以内的移动请求,那么直接移动到目标位置
                if (Math.abs(toX - fromX) < mDurationStep) {
                    view.scrollTo(toX, 0);
                    animatioOver();
                    return;
                }
            }
            // Frames after the first come from sendEmptyMessageDelayed and carry no row, so they
            // work only from the fields set on the first frame.
            fromX += stepX;
            // 越过目标位置时结束
            isFinish = ((stepX > 0) && (fromX > toX)) || ((stepX < 0) && (fromX < toX));
            if (isFinish) {
                fromX = toX;
            }
            view.scrollTo(fromX, 0);
            // Redraws the list so each frame's scroll of the row is shown.
            invalidate();
            // 还有帧未处理,不断抛送处理新的帧信息
            if (!isFinish) {
                this.sendEmptyMessageDelayed(0, mDurationStep);
            } else {
                animatioOver();
            }
        }
    }
}
