// Stand-in for the maker's date utility: formats and parses dates in the default pattern.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SWCDateTimeUtils {

    /** The date in the default pattern yyyy-MM-dd. */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The date in the pattern (yyyy-MM-dd HH:mm:ss when null), in the locale and time zone (the default ones when null). */
    public static String format(Date date, String pattern, Locale locale, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern,
            locale == null ? Locale.getDefault() : locale);
        format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return format.format(date);
    }

    /** The time from start to end, as hours, minutes and seconds ("1分5秒"). */
    public static String getConsumeTime(Date start, Date end) {
        long seconds = Math.max(0, (end.getTime() - start.getTime()) / 1000);
        return (seconds >= 3600 ? seconds / 3600 + "小时" : "") + (seconds >= 60 ? seconds % 3600 / 60 + "分" : "") + seconds % 60 + "秒";
    }

    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 60 * 60 * 1000);
    }

    /** The date at 00:00. */
    public static Date getDayDate(Date date) {
        return truncateDate(date);
    }

    /** The date at 00:00. */
    public static Date truncateDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Reads yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss when the text carries a time. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }
}
