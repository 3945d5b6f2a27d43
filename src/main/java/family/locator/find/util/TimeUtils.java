/*
 * Turns times into display text: date patterns, durations split into days, hours and minutes,
 * relative "ago" text, and lists of recent "MM/dd" labels. Some methods take milliseconds
 * (formatDate, formatDateShort) and others take seconds (formatTime, timeAgo, daysSinceEpoch), so
 * callers must pass the matching unit.
 */
package family.locator.find.util;

import android.content.Context;

import family.locator.find.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static String formatDate(long time, String format) {
        // Uses the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(new Date(time));
    }

    public static String formatDateShort(long time) {
        return formatDate(time, "MM/dd hh:mm aa");
    }

    public static String formatDuration(Context context, double seconds) {

        // For example, 93784 seconds are 1563.07 minutes. That gives day 1, remainder 123.07
        // minutes, so hour 2 and min 3, and the days/hours/minutes string is chosen.
        double minutes = seconds / 60;

        double remainHour = (minutes % 1440) / 60;

        double remainMinute = minutes % 60;

        int day = (int) (minutes / 1440);
        int hour = (int) remainHour;
        int min = (int) remainMinute;

        if (day > 0)
            return context.getString(R.string.duration_days_hours_minutes, day, hour, min);
        else if (hour > 0)
            return context.getString(R.string.duration_hours_minutes, hour, min);
        else
            return context.getString(R.string.duration_minutes, min);
    }

    // Day index of a timestamp in seconds, with days starting at midnight in the phone's time zone
    public static int daysSinceEpoch(long timeSeconds) {
        // The zone offset in milliseconds is turned into seconds and added before dividing by
        // 86400. For example, in UTC+2, 23:00 UTC on day 0 (82800 s) becomes 90000 s, which is day
        // 1.
        return (int) ((timeSeconds + TimeZone.getDefault().getOffset(timeSeconds * 1000L) / 1000) / 86400);
    }

    public static String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa", Locale
                .getDefault());
        // The time is given in seconds and multiplied to milliseconds for Date.
        Date date = new Date(time * 1000);

        return formatter.format(date);
    }

    public static List<String> lastDays(int numDays) {
        return lastDaysList(numDays, false);
    }

    public static List<String> lastDaysList(int numDays, boolean aggregateToday) {
        List<String> dates = new ArrayList<>();

        long now = System.currentTimeMillis();

        // Offset 0 starts at today; offset 1 starts at yesterday. For example, numDays 3 without
        // today gives yesterday, 2 days ago and 3 days ago, newest first.
        int offset = aggregateToday ? 0 : 1;

        for (int i = offset; i < offset + numDays; i++) {
            // Steps back in fixed 24-hour amounts from the current instant, not from midnight.
            String date = TimeUtils.formatDate(now - i * 86400000L, "MM/dd");
            dates.add(date);
        }

        return dates;
    }

    public static String timeAgo(Context context, long timestamp, boolean inline) {

        long now = System.currentTimeMillis() / 1000;

        // Both now and timestamp are in seconds.
        long diff = now - timestamp;

        // A timestamp in the future also gives a negative diff, so it shows "just now".
        if (diff < 1) {
            return context.getString(R.string.just_now);
        } else if (diff < 60) {
            String strSeconds = context.getString(R.string.value_seconds_ago, diff);
            if (inline) {
                return context.getString(R.string.inline_ago, strSeconds);
            } else {
                return strSeconds;
            }
        } else if (diff / 60 < 60) {
            diff = diff / 60;
            String strMinutes = context.getString(R.string.value_minutes_ago, diff);

            if (inline) {
                return context.getString(R.string.inline_ago, strMinutes);
            } else {
                return strMinutes;
            }
        } else if (diff / 3600 < 24) {
            diff = diff / 3600;
            String strHours = context.getString(R.string.value_hours_ago, diff);

            if (inline) {
                return context.getString(R.string.inline_ago, strHours);
            } else {
                return strHours;
            }
        } else if (diff / 3600 / 24 == 1) {
            return context.getString(R.string.yesterday) + " " + formatDate(timestamp * 1000L, "hh:mm aa");
        } else {
            return formatDate(timestamp * 1000L, "MM dd") + " " + formatDate(timestamp * 1000L, "hh:mm aa");
        }
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis()/1000;
    }
}
