/*
 * Holds a begin time and an end time. getFullTime lazily creates one shared instance with both set
 * to zero and returns that same instance on every later call.
 */
package net.jalsavo.basekit;

public class BKMediaTime {

    private static BKMediaTime sFullTime;

    private long mBeginTime;
    private long mEndTime;

    public static BKMediaTime getFullTime() {
        if (sFullTime == null) {
            sFullTime = new BKMediaTime();
            sFullTime.setBeginTime(0);
            sFullTime.setEndTime(0);
        }
        return sFullTime;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }
}
