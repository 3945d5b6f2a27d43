/*
 * Draws a filled disc with a thin outline ring, in two colours taken from the theme. Each draw
 * reuses one Paint and switches its colour and style between the fill and the stroke.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import family.locator.find.my.friends.R;

public class CirclePlaceView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Resources.Theme mTheme;
    private final float mStrokeWidth = 1;

    public CirclePlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTheme = context.getTheme();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.place_circlebg_color, mTheme));
        mPaint.setStyle(Paint.Style.FILL);
        // The radius and centre come only from the width. A 100 x 60 view gives radius 50 centred
        // at (50, 50), which is cut off below 60.
        float radius = getWidth() / 2.0f;
        canvas.drawCircle(radius, radius, radius, mPaint);

        mPaint.setColor(getResources().getColor(R.color.place_circle_color, mTheme));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        // A stroke is centred on its path, so pulling the radius in by half of the 1 px width
        // keeps the whole ring inside the bounds.
        canvas.drawCircle(radius, radius, radius - mStrokeWidth / 2, mPaint);
    }
}
