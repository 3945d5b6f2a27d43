/*
 * A grid view whose height is capped by a maxHeight attribute, 200 px by default. The constructors
 * that receive attributes read the cap, except in the layout editor. onMeasure replaces the
 * parent's height constraint with an at-most spec of that cap.
 */
package family.locator.find.thirdparty;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;

import family.locator.find.my.friends.R;

public class MaxHeightGridView extends GridView {

    /**
     * 200 is a raw pixel count. It applies when no maxHeight attribute is given or when init is
     * skipped.
     */
    private final int defaultHeight = 200;
    private int maxHeight = defaultHeight;

    /**
     * Views created in code skip init and keep the 200 px cap.
     */
    public MaxHeightGridView(Context context) {
        super(context);
    }

    public MaxHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In edit mode init is skipped, so previews use 200 px instead of the attribute.
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public MaxHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightGridView);
            maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxHeightGridView_maxHeight, defaultHeight);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced, not combined. Even an EXACTLY height or a smaller
        // AT_MOST height from the parent becomes AT_MOST maxHeight, so the grid can grow past the
        // space it was offered, up to the cap.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
