/*
 * Paints a solid colour everywhere except inside a clip path made of a centred circle, a rounded
 * rectangle, or both, so content behind the view shows through those holes. onSizeChanged builds
 * the open path from the styled radii. close animates the shapes shut until the view is fully
 * covered, and open animates them back. The closed flag guards both calls and makes the view take
 * all touches while it is set.
 */
package family.locator.find.thirdparty;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import family.locator.find.my.friends.R;

public class ClipCenterView extends View {

    /**
     * -1 means the attribute was not set. Any other value, even 0, turns that shape on.
     */
    private static final int CORNER_RADIUS_UNSET = -1;
    private static final int RADIUS_UNSET = -1;
    /**
     * Color outside of center clip
     */
    private int mOutColor;
    private int mCenterRadius;
    private int mCornerRadius;
    private Path mClipPath;
    /**
     * True between close and open. While it is true, onSizeChanged leaves the path alone and
     * touches are consumed.
     */
    private boolean closed = false;

    public ClipCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void animateToState(final boolean collapsing) {
        // The shapes are chosen by the same unset checks as in onSizeChanged. A fraction of 0
        // gives the full-view rect and full circle that onSizeChanged builds.
        boolean hasCenter = mCenterRadius != RADIUS_UNSET;
        boolean hasCorner = mCornerRadius != CORNER_RADIUS_UNSET;
        if (!(hasCenter || hasCorner)) {
            return;
        }
        final float width = getMeasuredWidth();
        final float height = getMeasuredHeight();
        float midWidth = width / 2.0f;
        float midHeight = height / 2.0f;
        mClipPath = new Path();
        // ofInt(0, 1) only serves as a clock: the listener reads the animated fraction, not the
        // int value. No duration is set, so the animator's default applies.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 1);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        final boolean finalRadius = hasCenter;
        final boolean finalHasCorner = hasCorner;
        valueAnimator.addUpdateListener(animation -> {
            mClipPath.reset();
            float fraction = animation.getAnimatedFraction();
            // Opening runs the same shapes backwards by mirroring the fraction, so it goes from 1
            // to 0.
            if (!collapsing) {
                fraction = 1.0f - fraction;
            }
            if (finalHasCorner) {
                // The rounded rect shrinks evenly toward the centre. At fraction 0.5 on a 200 x
                // 100 view it spans 50,25 to 150,75, and at fraction 1 it is a single point.
                float rectalengthleft = midWidth * fraction;
                float rectalengthtop = midHeight * fraction;
                mClipPath.addRoundRect(rectalengthleft, rectalengthtop, width - rectalengthleft, height - rectalengthtop,
                        mCornerRadius, mCornerRadius, Path.Direction.CCW);
            }
            if (finalRadius) {
                // The circle shrinks linearly and reaches radius 0 at fraction 1.
                float radius = mCenterRadius * (1.0f - fraction);
                mClipPath.addCircle(width / 2.0f, height / 2.0f, radius, Path.Direction.CCW);
            }
            invalidate();
        });
        valueAnimator.start();
    }

    private void init(Context context, AttributeSet attrs) {
        mClipPath = new Path();
        // Radii are read in pixels; missing ones stay -1, and the outside colour defaults to
        // white.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ClipCenterView);
        mOutColor = styledAttrs.getColor(R.styleable.ClipCenterView_clipOutColor, Color.WHITE);
        mCenterRadius = styledAttrs.getDimensionPixelSize(R.styleable.ClipCenterView_clipCenterRadius, RADIUS_UNSET);
        mCornerRadius = styledAttrs.getDimensionPixelSize(R.styleable.ClipCenterView_clipCornerRadius, CORNER_RADIUS_UNSET);
        styledAttrs.recycle();
    }

    /**
     * Repeated close calls do nothing until open is called.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        animateToState(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // DIFFERENCE leaves out the path, so drawColor fills only the area outside the circle and
        // the rounded rect. The two CCW shapes under the default fill rule form their union. With
        // a corner radius the open rect spans the whole view, so only its rounded-off corners get
        // the colour.
        canvas.clipPath(mClipPath, Region.Op.DIFFERENCE);
        canvas.drawColor(mOutColor);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // While closed, the collapsed path is kept, so a resize does not reopen the holes.
        if (closed) {
            return;
        }
        mClipPath.reset();
        boolean hasCenter = mCenterRadius != RADIUS_UNSET;
        boolean hasCorner = mCornerRadius != CORNER_RADIUS_UNSET;
        if (hasCenter) {
            mClipPath.addCircle(w / 2.0f, h / 2.0f, mCenterRadius, Path.Direction.CCW);
        }
        if (hasCorner) {
            mClipPath.addRoundRect(0f, 0f, w, h, mCornerRadius, mCornerRadius, Path.Direction.CCW);
        }
        if (hasCenter || hasCorner) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while closed takes every touch, so nothing below reacts; once open,
        // touches pass through.
        return closed;
    }

    /**
     * Does nothing unless close was called before.
     */
    public void open() {
        if (!closed) {
            return;
        }
        closed = false;
        animateToState(false);
    }

    public void setCornerRadius(int cornerRadius) {
        // Changes only the field and redraws. The path is rebuilt from it only by onSizeChanged or
        // the next animation.
        this.mCornerRadius = cornerRadius;
        invalidate();
    }

    public void setRadius(int radius) {
        // Like setCornerRadius, the new radius reaches the path only on the next onSizeChanged or
        // animation.
        mCenterRadius = radius;
        invalidate();
    }

}
