/*
 * Converts dp values to pixels and reads the screen size, the theme's list item height and the
 * system navigation bar height from the context's display metrics.
 */
package family.locator.find.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

public class DimenUtils {

    /**
     * The swipe-back panel reacts to drags that start anywhere across the screen width.
     */
    public static int getLeftEdgeSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float convertDimension(Context context, float dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds rather than truncates: 16.5 dp at density 1.5 gives 24.75, which becomes 25.
        return Math.round(convertDimension(context, dp));
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The theme's preferred list item height.
     */
    public static int getDefaultItemHeight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        // The cast drops any fraction, unlike dpToPx, which rounds.
        return (int) value.getDimension(activity.getResources().getDisplayMetrics());
    }

    public static int getNavBarHeight(Activity activity) {
        // Looks up the framework's own dimen by name. An id of 0 means the platform doesn't define
        // it, and the method then returns 0.
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
