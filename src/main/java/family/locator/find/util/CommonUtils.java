/*
 * Static helpers used across the app: vibration control, a once-per-calendar-day gate kept in
 * preferences, asset text loading, marker icon lookup, last-seen text, rendering a view to a
 * bitmap, checking whether a service runs in this process, and in-place descending sorts for
 * groups, purchases and location history. The methods share no state except the preference key
 * read and written by the daily gate.
 */
package family.locator.find.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.View;

import com.android.billingclient.api.Purchase;

import family.locator.find.R;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.LocationHistoryBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CommonUtils {

    public static void cancelVibration(Context c) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            v.cancel();
        }
    }

    public static void vibrate(Context c, long duration) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            v.vibrate(duration);
        }
    }

    /**
     * Stores the current time under the preference key and returns true on the first call. After
     * that it returns true only when today's calendar date is later than the stored one.
     */
    public static boolean isSubscriptionNewDay(Context context) {
        long v = (Long) PrefsHelper.getValue(context, "pref_can_show_sub_in_next_day", -1L);
        if (v == -1L) {
            PrefsHelper.putValue(context, "pref_can_show_sub_in_next_day", System.currentTimeMillis());
            return true;
        }

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting to "yyyy-MM-dd" and parsing back cuts the time of day, so two times on
            // the same date compare equal. For example, 09:00 and 23:30 on one day both become
            // midnight of that day.
            Date prevDate = format.parse(format.format(new Date(v)));
            Calendar prevDateCalendar = Calendar.getInstance();
            prevDateCalendar.setTime(prevDate);

            Date nowDate = format.parse(format.format(new Date()));
            Calendar nowDateCalendar = Calendar.getInstance();
            nowDateCalendar.setTime(nowDate);

            boolean canShow = nowDateCalendar.after(prevDateCalendar);
            if (canShow)
                PrefsHelper.putValue(context, "pref_can_show_sub_in_next_day", System.currentTimeMillis());
            // If the clock has moved back before the stored date, the stored time is reset to now
            // but false is still returned. The next day's call can then succeed.
            if (nowDateCalendar.before(prevDateCalendar))
                PrefsHelper.putValue(context, "pref_can_show_sub_in_next_day", System.currentTimeMillis());

            return canShow;
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure counts as "not a new day", so nothing is shown.
            return false;
        }
    }

    public static String readAssetText(Context context, String path) {
        String text = "";
        BufferedReader in = null;
        InputStreamReader isr = null;
        try {
            // Each line gets "\n" appended, so non-empty output always ends in a newline. If
            // reading fails, the text read so far is returned, possibly "".
            isr = new InputStreamReader(context.getResources().getAssets().open(path));
            in = new BufferedReader(isr);
            String inputStr;
            while ((inputStr = in.readLine()) != null) {
                text += inputStr + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The BufferedReader is closed first, then the wrapped InputStreamReader.
                if (in != null) {
                    in.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return text;
    }

    public static int iconForType(int type) {
        switch (type) {
            case 1:
                return R.drawable.driving_marker;
            case 2:
                return R.drawable.biking_marker;
            case 3:
                return R.drawable.walking_marker;
        }
        // Any type other than 1, 2 or 3, including 0 and negatives, gets the stationary marker.
        return R.drawable.stationary_marker;
    }

    public static String formatLastSeen(Context context, LocationBean locationBean) {
        // A duration of zero or less, or a null bean, gives an empty string instead of a "last
        // seen" text.
        if (locationBean == null || locationBean.getDuration() <= 0)
            return "";

        // The duration is in seconds, converted to milliseconds and subtracted from now. For
        // example, 90 gives a time 90000 ms ago.
        double interval = locationBean.getDuration() * 1000f;
        long timing = (long) (System.currentTimeMillis() - interval);

        return context.getString(R.string.last_seen_info, TimeUtils.formatDateShort(timing));
    }

    public static Bitmap captureView(View view) {

        if (view == null)
            return null;

        // UNSPECIFIED lets the view measure to its own content size, so even a view that was never
        // attached gets a nonzero bitmap size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthSpec, heightSpec);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.buildDrawingCache();

        return view.getDrawingCache();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {

            ComponentName component = new ComponentName(context, serviceClass);
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = null;

            if (manager != null) {
                runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            }

            if (runningServices == null)
                return false;

            boolean isize = false;
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                // A match needs both the same component and the same pid as this process. An
                // instance of the service running in another process returns false.
                if (service.service.equals(component)) {
                    if (service.pid == android.os.Process.myPid())
                        isize = true;
                }
            }

            return isize;

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    public static void sortGroupsById(List<GroupInfoBean> groupInfoBeans) {
        if (groupInfoBeans == null)
            return;

        Collections.sort(groupInfoBeans, new Comparator<GroupInfoBean>() {
            @Override
            public int compare(GroupInfoBean groupInfoBean1, GroupInfoBean groupInfoBean2) {
                // Group ids must be decimal integer strings; Integer.parseInt throws
                // NumberFormatException out of the sort otherwise. Higher ids come first.
                int id1 = Integer.parseInt(groupInfoBean1.getGroupId());
                int id2 = Integer.parseInt(groupInfoBean2.getGroupId());

                if (id1 > id2)
                    return -1;
                else if (id1 < id2)
                    return 1;

                return 0;
            }
        });
    }

    /**
     * Sorts descending by getPurchaseTime().
     */
    public static void sortPurchasesByTime(List<Purchase> purchases) {
        // A null list is ignored. Collections.sort is stable, so purchases with equal times keep
        // their order.
        if (purchases == null)
            return;

        Collections.sort(purchases, new Comparator<Purchase>() {
            @Override
            public int compare(Purchase purchase1, Purchase purchase2) {
                long p1 = purchase1.getPurchaseTime();
                long p2 = purchase2.getPurchaseTime();

                if (p1 > p2)
                    return -1;
                else if (p1 < p2)
                    return 1;

                return 0;
            }
        });
    }

    public static void sortHistoryByTime(List<LocationHistoryBean> historyBeans) {
        if (historyBeans == null)
            return;

        Collections.sort(historyBeans, new Comparator<LocationHistoryBean>() {
            @Override
            public int compare(LocationHistoryBean h1, LocationHistoryBean h2) {
                double t1 = h1.getTimestamp();
                double t2 = h2.getTimestamp();

                // The arguments are swapped, so the newest timestamp comes first.
                return Double.compare(t2, t1);
            }
        });
    }
}
