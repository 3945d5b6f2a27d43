/*
 * A ViewPager whose swiping can be switched off, while its pages can still be changed in code.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {

    private boolean pagerEnabled = true;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagerEnabled(boolean enabled) {
        pagerEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With pagerEnabled false, && skips the super call, so touches are neither intercepted nor
        // handled and reach the children or parents instead.
        return pagerEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagerEnabled && super.onTouchEvent(ev);
    }
}
