/*
 * A popup that switches the map between the normal and satellite views. A single lazily built
 * instance inflates the popup once from the application context. show() dims the calling activity
 * and anchors the popup to a view. A tap on either option dismisses the popup, updates the
 * highlight, stores the choice through DataManager, logs an event and notifies every registered
 * listener. The dismiss handler restores the activity's window alpha and releases the activity
 * reference that show() stored.
 */
package family.locator.find.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.yanzhenjie.nohttp.tools.ResCompat;

import family.locator.find.IFindApplication;
import family.locator.find.R;
import family.locator.find.contacts.DataManager;

import java.util.ArrayList;
import java.util.List;

public class MapTypeSelector {

    public interface MapTypeListener {
        void onMapTypeSelected(int mapType);
    }

    /**
     * Set by getInstance on first use and then kept, together with its popup and listeners, for
     * the life of the process.
     */
    private static MapTypeSelector instance;

    private PopupWindow popupWindow;
    /**
     * Set by show() and cleared in the dismiss handler, so it holds an activity only while the
     * popup is open.
     */
    private Activity activity;

    private ImageView flatMapIcon;
    private ImageView satelliteIcon;
    private TextView flatMapLabel;
    private TextView satelliteLabel;

    /**
     * Listeners stay here until removeListener is called. A listener added twice is notified twice
     * and needs two removals.
     */
    private final List<MapTypeListener> listeners = new ArrayList<>();

    private MapTypeSelector() {
        Context ctx = IFindApplication.getAppContext();
        if (ctx == null) {
            return;
        }

        if (popupWindow == null) {
            View contentView = View.inflate(ctx, R.layout.layout_map_type_selector, null);
            if (contentView == null) {
                return;
            }

            Resources res = ctx.getResources();
            int width = res.getDimensionPixelSize(R.dimen.base_dimens_105dp);
            int height = res.getDimensionPixelSize(R.dimen.base_dimens_97dp);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            RelativeLayout layoutFlatMap = contentView.findViewById(R.id.layout_flat_map);
            flatMapIcon = contentView.findViewById(R.id.img_flat_map);
            flatMapLabel = contentView.findViewById(R.id.txt_flat_map);
            RelativeLayout layoutSatellite = contentView.findViewById(R.id.layout_satellite);
            satelliteIcon = contentView.findViewById(R.id.img_satellite);
            satelliteLabel = contentView.findViewById(R.id.txt_satellite);

            // The highlight starts from whatever map type DataManager already has stored.
            updateSelection(DataManager.getInstance(ctx).getMapType());

            layoutFlatMap.setOnClickListener(v -> {
                // Each option dismisses first, which runs the dismiss handler and restores full
                // opacity. It then stores the choice before any listener runs, so a listener that
                // reads DataManager gets the new type.
                popupWindow.dismiss();
                updateSelection(GoogleMap.MAP_TYPE_NORMAL);
                DataManager.getInstance(IFindApplication.getAppContext()).setMapType(GoogleMap.MAP_TYPE_NORMAL);

                EventLogger.logEvent(IFindApplication.getAppContext(),
                        "2d_map_click");
                for (MapTypeListener listener : listeners) {
                    listener.onMapTypeSelected(GoogleMap.MAP_TYPE_NORMAL);
                }
            });

            layoutSatellite.setOnClickListener(v -> {
                popupWindow.dismiss();
                updateSelection(GoogleMap.MAP_TYPE_SATELLITE);
                DataManager.getInstance(IFindApplication.getAppContext()).setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                EventLogger.logEvent(IFindApplication.getAppContext(),
                        "satellite_map_click");
                for (MapTypeListener listener : listeners) {
                    listener.onMapTypeSelected(GoogleMap.MAP_TYPE_SATELLITE);
                }
            });

            popupWindow = new PopupWindow(contentView, width, height);
            // Focusable plus outside-touchable lets a back press or a tap outside the popup
            // dismiss it.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setOnDismissListener(() -> {
                setWindowAlpha(activity, 1.0f);
                activity = null;
            });
        }
    }

    public static MapTypeSelector getInstance() {
        if (instance == null) {
            instance = new MapTypeSelector();
        }
        return instance;
    }

    public void addListener(MapTypeListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(MapTypeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void show(Activity activity, View view) {
        if (activity == null
                || activity.isFinishing()
                || view == null) {
            return;
        }

        this.activity = activity;
        // Dims the whole activity window to 30% opacity while the popup is up; the dismiss handler
        // sets it back to 1.0.
        setWindowAlpha(activity, 0.3f);

        int offsetX = this.activity.getResources().getDimensionPixelSize(R.dimen.base_dimens_13dp);
        int offsetY = this.activity.getResources().getDimensionPixelSize(R.dimen.base_dimens_14dp);
        // The 14dp dimension shifts the popup left and the 13dp dimension shifts it up, so the
        // popup overlaps its anchor.
        popupWindow.showAsDropDown(view, -offsetY, -offsetX, Gravity.CENTER);
    }

    /**
     * Makes the chosen type's icon visible with a white label, and the other type's icon invisible
     * with a white_50 label. Any other map type, such as terrain or hybrid, changes nothing. The
     * null checks let this run before the popup's views exist.
     */
    public void updateSelection(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                if (flatMapIcon != null) {
                    flatMapIcon.setVisibility(View.VISIBLE);
                }
                if (flatMapLabel != null) {
                    flatMapLabel.setTextColor(ResCompat.getColor(R.color.white));
                }

                if (satelliteIcon != null) {
                    satelliteIcon.setVisibility(View.INVISIBLE);
                }
                if (satelliteLabel != null) {
                    satelliteLabel.setTextColor(ResCompat.getColor(R.color.white_50));
                }
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                if (satelliteIcon != null) {
                    satelliteIcon.setVisibility(View.VISIBLE);
                }
                if (satelliteLabel != null) {
                    satelliteLabel.setTextColor(ResCompat.getColor(R.color.white));
                }

                if (flatMapIcon != null) {
                    flatMapIcon.setVisibility(View.INVISIBLE);
                }
                if (flatMapLabel != null) {
                    flatMapLabel.setTextColor(ResCompat.getColor(R.color.white_50));
                }
                break;

        }
    }

    private void setWindowAlpha(Activity activity, float alpha) {
        // The dismiss handler can fire while the activity is finishing; a finishing activity's
        // window is left alone.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

}
