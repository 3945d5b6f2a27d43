/*
 * Stand-in for the toast-compat helper library the code imports: that library is not served by
 * any registry reachable here. Makes a plain android.widget.Toast; callers call show() on it.
 */
package toast.support.compat.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
