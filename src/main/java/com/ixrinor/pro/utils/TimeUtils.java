/*
 * Classifies a millisecond timestamp by weekday and by time of day, using the device's default
 * time zone.
 */
package com.ixrinor.pro.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static boolean isWorkDay(long time) {
        // Locale.US keeps English day names whatever the device locale, so the saturday and sunday
        // comparisons match.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.US); // the day of the week spelled out completely
        String day = simpleDateformat.format(new Date(time));
        return !(day.equalsIgnoreCase("saturday") || day.equalsIgnoreCase("sunday"));
    }

    public static TimeOfDay getTimeOfDay(long time) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("H");// 24 hour format with no leading zero
        // The formatted hour parses to 0 through 23.
        int hour = Integer.valueOf(simpleDateformat.format(new Date(time)));

        // Hours 7 to 12 give MORNING, 13 to 18 DAY, 19 to 23 EVENING and 0 to 6 NIGHT; hour 7 also
        // fits the night test but the morning branch is checked first. For example, 19:30 gives
        // hour 19 and EVENING.
        if (6 < hour && hour <= 12) {
            return TimeOfDay.MORNING;
        } else if (12 < hour && hour <= 18) {
            return TimeOfDay.DAY;
        } else if (18 < hour && hour <= 24) {
            return TimeOfDay.EVENING;
        } else if (0 <= hour && hour <= 7) {
            return TimeOfDay.NIGHT;
        }

        // Hours 0 to 23 are all matched above, so this line is not reached.
        return TimeOfDay.DAY;
    }

    public enum TimeOfDay {
        MORNING, DAY, EVENING, NIGHT
    }
}
