/*
 * Shows toasts with custom content views, built from the application context that IFindApplication
 * provides, so callers need no Activity. bottomToast shows any given layout stretched across the
 * bottom for the long duration. show fills a fixed icon-and-text layout and places it near the
 * top.
 */
package family.locator.find.thirdparty;

import android.app.Application;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

import family.locator.find.IFindApplication;
import family.locator.find.my.friends.R;

public class CustomToast {

    public static void bottomToast(@LayoutRes int layout) {
        Application application = IFindApplication.getApplication();
        LayoutInflater layoutInflater = LayoutInflater.from(application);
        // Inflated with no parent, so its root layout params are lost; the next line sets
        // match-parent width and wrap-content height explicitly.
        View view = layoutInflater.inflate(layout, null);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Toast toast = new Toast(application);
        // FILL_HORIZONTAL together with BOTTOM stretches the toast across the full width at the
        // bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    /**
     * @param duration {@link Toast#LENGTH_SHORT}, {@link Toast#LENGTH_LONG}
     */
    public static void show(String message, @DrawableRes int resId, int duration) {
        Application application = IFindApplication.getApplication();
        LayoutInflater layoutInflater = LayoutInflater.from(application);
        // The layout must contain ivIcon and txtMessage, or the calls below throw
        // NullPointerException.
        View view = layoutInflater.inflate(R.layout.layout_custom_toast, null);
        ImageView icon = view.findViewById(R.id.ivIcon);
        icon.setImageResource(resId);
        TextView msg = view.findViewById(R.id.txtMessage);
        msg.setText(message);
        Toast toast = new Toast(application);
        // 600 is a y offset in raw pixels down from the top. It is not scaled for density, so it
        // lands at different relative heights on different screens.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 600);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }

}
