/*
 * Turns a "yyyy-MM-dd HH:m:s" timestamp string into a short relative label in seconds, minutes or
 * hours ago, measured against the device clock. Times 12 hours old or older, and strings that fail
 * to parse, come back unchanged, and null or blank input gives "".
 */
package com.fenravia.echengma.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 相对日期格式化
 */
public class RelativeDateFormat {
    /**
     * Single m and s accept one- or two-digit minutes and seconds. The instance is static and
     * shared by every call.
     */
    private static SimpleDateFormat mSimpleDF = new SimpleDateFormat("yyyy-MM-dd HH:m:s", Locale.US);

    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_HOUR = 3600000L;

    private static final String ONE_SECOND_AGO = "秒前";
    private static final String ONE_MINUTE_AGO = "分钟前";
    private static final String ONE_HOUR_AGO = "小时前";

    public static String format(String dateString) {

        if (dateString == null || dateString.trim().equals(""))
            return "";

        Date date = null;
        try {
            date = mSimpleDF.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null)
            return dateString;
        long curDate = new Date().getTime();

        long delta = curDate - date.getTime();
        // A future timestamp gives a negative delta, lands here and shows "1秒前". For example,
        // 90,000 ms fails this test and becomes 1 minute, shown as "1分钟前".
        if (delta < 1L * ONE_MINUTE) {
            long seconds = toSeconds(delta);
            return (seconds <= 0 ? 1 : seconds) + ONE_SECOND_AGO;
        }
        if (delta < 60L * ONE_MINUTE) {
            long minutes = toMinutes(delta);
            return (minutes <= 0 ? 1 : minutes) + ONE_MINUTE_AGO;
        }
        // Integer division truncates, so 11 h 59 min shows as "11小时前". Exactly 12 hours or more
        // falls through.
        if (delta < 12L * ONE_HOUR) {
            long hours = toHours(delta);
            return (hours <= 0 ? 1 : hours) + ONE_HOUR_AGO;
        }

        return dateString;
    }

    /**
     * Each helper divides the one before it, so every step truncates toward zero.
     */
    private static long toSeconds(long date) {
        return date / 1000L;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date) {
        return toHours(date) / 24L;
    }

    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }

    private static long toYears(long date) {
        return toMonths(date) / 365L;
    }
}
