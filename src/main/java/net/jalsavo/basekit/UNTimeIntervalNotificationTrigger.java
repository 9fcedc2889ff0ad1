package net.jalsavo.basekit;

/**
 * Delivers a notification timeInterval milliseconds after it is scheduled, and again every
 * timeInterval when it repeats.
 */
public class UNTimeIntervalNotificationTrigger {

    private long mTimeInterval;
    private boolean mRepeats;

    private UNTimeIntervalNotificationTrigger(long timeInterval, boolean repeats) {
        mTimeInterval = timeInterval;
        mRepeats = repeats;
    }

    public static UNTimeIntervalNotificationTrigger createTriggerWithTimeInterval(long timeInterval, boolean repeats) {
        return new UNTimeIntervalNotificationTrigger(timeInterval, repeats);
    }

    public long getTimeInterval() {
        return mTimeInterval;
    }

    public boolean repeats() {
        return mRepeats;
    }
}
