package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates for list rows, in the device's locale and the given time zone.
 */
public class DateFormatUtils {

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getMediumDateFormat(context), date, timeZone);
    }

    public static String formatDateTime(Context context, Date date, TimeZone timeZone) {
        return formatDate(context, date, timeZone) + " " + formatTime(context, date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
