/*
 * Static date arithmetic over a caller-supplied java.util.Calendar, with unit flags that are
 * single bits combined by OR. Each method that takes a calendar locks it while setting its time
 * and reading or adjusting fields, since those fields are state shared between calls;
 * getCurrentCalendar hands out one shared instance for this.
 */
package net.jalsavo.basekit;

import java.util.Calendar;
import java.util.Date;

public class NSCalendar {
    private static Calendar sCalendar = Calendar.getInstance();

    public static int CalendarUnitYear = 1;
    public static int CalendarUnitMonth = 2;
    public static int CalendarUnitDay = 4;
    public static int CalendarUnitWeekday = 8;

    /**
     * Fields whose flag is absent stay 0; month is shifted to 1-12 while weekday keeps Calendar's
     * numbering.
     */
    public static NSDateComponents getComponentsFromDate(Calendar calendar, int unitFlags, Date date) {
        synchronized (calendar) {
            NSDateComponents components = new NSDateComponents();

            calendar.setTime(date);

            if ((unitFlags & CalendarUnitYear) != 0)
                components.year = calendar.get(Calendar.YEAR);
            if ((unitFlags & CalendarUnitMonth) != 0)
                components.month = calendar.get(Calendar.MONTH) + 1;
            if ((unitFlags & CalendarUnitDay) != 0)
                components.day = calendar.get(Calendar.DAY_OF_MONTH);
            if ((unitFlags & CalendarUnitWeekday) != 0)
                components.weekday = calendar.get(Calendar.DAY_OF_WEEK);

            return components;
        }
    }

    public static Calendar getCurrentCalendar() {
        return sCalendar;
    }

    /**
     * month goes straight to Calendar.set, so it is 0-based here, and hour, minute, second and
     * millisecond keep whatever the calendar last held.
     */
    public static Date getDate(Calendar calendar, int year, int month, int day) {
        synchronized (calendar) {
            calendar.set(year, month, day);
            return new Date(calendar.getTimeInMillis());
        }
    }

    public static Date getDateByAddingComponents(Calendar calendar, NSDateComponents components, Date date) {
        synchronized (calendar) {
            calendar.setTime(date);

            if (components.year != 0)
                calendar.add(Calendar.YEAR, components.year);
            if (components.month != 0)
                calendar.add(Calendar.MONTH, components.month);
            if (components.day != 0)
                calendar.add(Calendar.DAY_OF_MONTH, components.day);

            return calendar.getTime();
        }
    }

    /**
     * Month and day are 1-based; a value below 1 is set as 1 and then offset, so month 0 gives
     * December of the year before and day 0 gives the previous month's last day. Milliseconds are
     * not reset.
     */
    public static Date getDateFromComponents(Calendar calendar, NSDateComponents components) {
        synchronized (calendar) {
            calendar.set(components.year,
                    (components.month > 0) ? components.month - 1 : 1 - 1,
                    (components.day > 0) ? components.day : 1,
                    0, 0, 0);

            if (components.month < 1)
                calendar.add(Calendar.MONTH, components.month - 1);
            if (components.day < 1)
                calendar.add(Calendar.DAY_OF_MONTH, components.day - 1);

            return calendar.getTime();
        }
    }

    /**
     * Only day-in-month is handled, returning (1, days in that month), e.g. (1, 29) for a leap
     * February; other pairs get a default NSRange.
     */
    public static NSRange getRangeOfUnitInUnit(Calendar calendar, int smallerUnit, int largerUnit, Date date) {
        synchronized (calendar) {
            calendar.setTime(date);

            if (largerUnit == CalendarUnitMonth) {
                if (smallerUnit == CalendarUnitDay) {
                    return new NSRange(1L, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                return new NSRange();
            }

            return new NSRange();
        }
    }
}
