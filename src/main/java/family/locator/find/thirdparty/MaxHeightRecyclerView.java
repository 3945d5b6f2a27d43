/*
 * A RecyclerView that can cap its measured height and width through two layout attributes.
 * initialize reads the caps. onMeasure swaps in an at-most spec for each cap above zero and leaves
 * the other spec as the parent gave it.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import family.locator.find.my.friends.R;

public class MaxHeightRecyclerView extends RecyclerView {

    /**
     * Both caps start at 0, which means no cap.
     */
    private int mMaxHeight;
    private int mMaxWidth;

    /**
     * This constructor skips initialize, so both caps stay 0.
     */
    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MaxHeightRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(final Context context, final AttributeSet attrs) {
        final TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // getLayoutDimension also accepts match_parent and wrap_content, returned as -1 and -2.
        // Neither is above 0, so both act as no cap, as does a missing attribute, which keeps the
        // current 0.
        mMaxHeight = attributeArray.getLayoutDimension(R.styleable.MaxHeightRecyclerView_recyclerViewMaxHeight, mMaxHeight);
        mMaxWidth = attributeArray.getLayoutDimension(R.styleable.MaxHeightRecyclerView_recyclerViewMaxWidth, mMaxWidth);
        attributeArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {

        int calculatedHeightSpec = heightSpec;
        int calculatedWidthSpec = widthSpec;

        // For example, a cap of 300 px turns any incoming height spec into AT_MOST 300, so the
        // view is never measured taller than that.
        if (mMaxHeight > 0) {
            calculatedHeightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }

        // The width cap works the same way and does not depend on the height cap.
        if (mMaxWidth > 0) {
            calculatedWidthSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST);
        }

        super.onMeasure(calculatedWidthSpec, calculatedHeightSpec);
    }
}
