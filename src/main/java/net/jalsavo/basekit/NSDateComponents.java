/*
 * Plain holder of calendar fields; isEqual compares year, month and day only, ignoring weekday.
 */
package net.jalsavo.basekit;

public class NSDateComponents {
    public int year;
    public int month;
    public int day;
    public int weekday;

    public static boolean isEqual(NSDateComponents c1, NSDateComponents c2) {
        return (c1.year == c2.year &&
                c1.month == c2.month &&
                c1.day == c2.day);
    }
}
