/*
 * Static helpers over java.util.Date that mix two units: getDateWithLong, getLongLongValue and
 * getStringValue work in whole seconds, while the interval and adding methods work in
 * milliseconds. Parsing goes through one shared NSDateFormatter, locked while its time zone and
 * format are set and used.
 */
package net.jalsavo.basekit;

import java.util.Calendar;
import java.util.Date;

public class NSDate {
    /**
     * Fixed reference instant for getTimeIntervalSinceReferenceDate.
     */
    private static Date sReferenceDate = new Date(946684800 * 1000L);

    /**
     * Null dates compare as the epoch, so null equals new Date(0).
     */
    public static int compare(Date d1, Date d2) {
        return safeDate(d1).compareTo(safeDate(d2));
    }

    public static Date earliestDate() {
        return new Date(0);
    }

    /**
     * The amount is added directly to the millisecond time; yesterday passes -86400 * 1000 for one
     * day.
     */
    public static Date getDateByAddingTimeInterval(Date date, long seconds) {
        return new Date(date.getTime() + seconds);
    }

    public static Date getDateWithLong(long timestamp) {
        return new Date(timestamp * 1000);
    }

    public static Date getDateWithString(String dateString, String format) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            formatter.setTimeZone(NSTimeZone.getLocalTimeZone());
            formatter.setDateFormat(format);
            return formatter.getDateFromString(dateString);
        }
    }

    public static Date getDateWithTimeIntervalSinceNow(long seconds) {
        return new Date(new Date().getTime() + seconds);
    }

    /**
     * Shifts Calendar's numbering down by one, giving 0 for Sunday through 6 for Saturday.
     */
    public static int getDayOfWeek(Date date) {
        Calendar calendar = NSCalendar.getCurrentCalendar();

        synchronized (calendar) {
            calendar.setTime(date);
            return calendar.get(Calendar.DAY_OF_WEEK) - 1;
        }
    }

    /**
     * Integer division truncates toward zero, so 1,999 ms gives 1 second.
     */
    public static long getLongLongValue(Date date) {
        return date.getTime() / 1000;
    }

    public static String getStringValue(Date date) {
        long longValue = getLongLongValue(date);
        return NSString.getStringWithLongLong(longValue);
    }

    /**
     * Returns milliseconds since the epoch; getLongLongValue gives seconds.
     */
    public static long getTimeIntervalSince1970(Date date) {
        return date.getTime();
    }

    public static long getTimeIntervalSinceDate(Date date, Date another) {
        return date.getTime() - another.getTime();
    }

    public static long getTimeIntervalSinceNow(Date date) {
        return date.getTime() - new Date().getTime();
    }

    public static long getTimeIntervalSinceReferenceDate(Date date) {
        return date.getTime() - sReferenceDate.getTime();
    }

    /**
     * Prefixes the epoch day and parses in GMT, so the result is milliseconds since midnight:
     * "01:30" with "HH:mm" gives 5,400,000. A null parse result gives 0.
     */
    public static long getTimeWithString(String timeString, String format) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            String dateString = String.format("1970/01/01 %s", timeString);
            String dateFormat = String.format("yyyy/MM/dd %s", format);
            Date date;
            formatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            formatter.setDateFormat(dateFormat);
            date = formatter.getDateFromString(dateString);
            return (date != null) ? date.getTime() : 0;
        }
    }

    public static boolean isEarlierThanDate(Date d1, Date d2) {
        return d1.getTime() < d2.getTime();
    }

    public static boolean isLaterThanDate(Date d1, Date d2) {
        return d1.getTime() > d2.getTime();
    }

    public static Date safeDate(Date date) {
        return (date != null) ? date : new Date(0);
    }

    public static Date yesterday() {
        return getDateByAddingTimeInterval(new Date(), -86400 * 1000);
    }
}
