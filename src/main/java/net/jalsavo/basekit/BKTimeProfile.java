/*
 * Stopwatch that records a start time at construction or reset(); getDuration measures elapsed
 * time through NSDate, and getStats adds an " ms" suffix.
 */
package net.jalsavo.basekit;

import java.util.Date;

public class BKTimeProfile {
    private Date mBeginTime;

    public BKTimeProfile() {
        mBeginTime = new Date();
    }

    public long getDuration() {
        return NSDate.getTimeIntervalSinceNow(mBeginTime);
    }
    public String getStats() {
        return String.format("%d ms", getDuration());
    }
    public void reset() {
        mBeginTime = new Date();
    }
}
