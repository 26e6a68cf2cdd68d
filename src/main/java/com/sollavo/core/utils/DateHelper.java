/*
 * Parses ISO-8601 strings into Calendars and formats times for display: dates in the locale from
 * LocaleUtils, durations as clock strings, relative phrases and day names. calendar() throws
 * ParseException on bad input. isToday turns that into false, and dayName turns it into "".
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {

    public enum Tense {
        PAST, ONGOING, FUTURE
    }

    /**
     * Reads ISO-8601 times such as 2024-05-01T10:00:00+03:00, 2024-05-01T07:00:00Z or, in local
     * time, 2024-05-01T10:00:00.
     */
    public static class Iso8601 {
        public Calendar getCalendar(String iso) throws ParseException {
            // The pattern is chosen by length. "2024-05-01T10:00:00" is exactly 19 characters and
            // is read as local time. A longer string is read with XXX, which accepts both "Z" and
            // an offset such as "+03:00".
            String pattern = iso.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss";
            // The Calendar is in the device's default zone, but it holds the parsed instant, so
            // "07:00:00Z" and "10:00:00+03:00" give the same moment.
            Calendar calendar = Calendar.getInstance();
            // Locale.US keeps the parse independent of the device's language and digits. A new
            // SimpleDateFormat per call avoids sharing a formatter across threads.
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(iso));
            return calendar;
        }
    }

    public static final Iso8601 iso8601 = new Iso8601();

    public static Calendar calendar(String iso) throws ParseException {
        return iso8601.getCalendar(iso);
    }

    /**
     * The date an episode was added, in the user's locale.
     */
    public static String getPlayerTime(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM, LocaleUtils.getInstance().getLocale()).format(calendar.getTime());
    }

    /**
     * m:ss, or h:mm:ss from one hour on.
     */
    public static String formatMillisToString(long millis) {
        // Integer division truncates, so 59,999 ms shows as "0:59". For example, 3,725,000 ms is
        // 3725 s and 1 hour, giving "1:02:05", and 125,000 ms gives "2:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * "2 hours ago" while the time is younger than maxShowTime, else the fallback.
     */
    public static String relativeDate(Calendar calendar, long minResolution, int flags, long maxShowTime, String fallback) {
        long now = System.currentTimeMillis();
        // A future time gives a negative age, which never exceeds maxShowTime, so it is always
        // shown as a relative phrase.
        if (calendar == null || now - calendar.getTimeInMillis() > maxShowTime) {
            return fallback;
        }
        return DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), now, minResolution, flags).toString();
    }

    public static boolean isToday(String iso) {
        try {
            return DateUtils.isToday(calendar(iso).getTimeInMillis());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * "Today", "Tomorrow" or "Yesterday" when relative and one of these, else the weekday.
     */
    public static String dayName(Context context, String iso, boolean relative) {
        Calendar day;
        try {
            day = calendar(iso);
        } catch (ParseException e) {
            return "";
        }
        Calendar today = Calendar.getInstance();
        // Rounding absorbs days of 23 or 25 hours around clock changes. A 23-hour gap is 0.958
        // days and rounds to 1.
        int days = (int) Math.round((startOfDay(day) - startOfDay(today)) / (double) DateUtils.DAY_IN_MILLIS);
        // Only -1, 0 and 1 give a relative word; a day two or more away gets its weekday name.
        if (relative && Math.abs(days) <= 1) {
            // Using both start-of-day times with day resolution makes DateUtils answer with
            // "Today", "Tomorrow" or "Yesterday" rather than an hour count.
            return DateUtils.getRelativeTimeSpanString(startOfDay(day), startOfDay(today), DateUtils.DAY_IN_MILLIS).toString();
        }
        return new SimpleDateFormat("EEEE", LocaleUtils.getInstance().getLocale()).format(day.getTime());
    }

    private static long startOfDay(Calendar calendar) {
        // Works on a clone, so the caller's Calendar keeps its time of day.
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
