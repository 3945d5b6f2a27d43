/*
 * An image view that can draw a small filled dot over the top-right corner of its image.
 * setBubbleVisible turns the dot on or off and redraws, and init sets its colour and 5 dp radius
 * once per instance.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import family.locator.find.my.friends.R;
import family.locator.find.util.DimenUtils;

public class BubbleImageView extends AppCompatImageView {

    private Paint mPaint;
    private int mBubbleRadius;
    private boolean mBubbleVisible = false;

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getContext().getColor(R.color.color_ff15ef));
        mBubbleRadius = DimenUtils.dpToPx(getContext(), 5.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBubbleVisible) {
            int radius = mBubbleRadius;
            // The centre is one radius in from the right and top edges, so the circle touches
            // both. With a 10 px radius on a 100 px wide view it sits at (90, 10).
            canvas.drawCircle(getMeasuredWidth() - radius, radius, radius, mPaint);
        }
    }

    public void setBubbleVisible(boolean isBubbleVisible) {
        mBubbleVisible = isBubbleVisible;
        invalidate();
    }
}
