package net.jalsavo.basekit;

import java.util.Date;

import net.jalsavo.basekit.graphics.Point;

/**
 * Estimates scroll velocity from successive content offsets and the time between them.
 */
public class BKScrollVelocity {
    private long mLastRecordTime;
    private boolean mVelocityLocked;
    private Point mLastContentOffset = new Point(0, 0);
    private Point mVelocity = new Point(0, 0);

    public Point getVelocity() {
        return mVelocity;
    }

    /**
     * Determines whether the recorded scroll velocity is greater than a given value on either axis.
     * @param value The threshold value to compare against.
     * @return Returns true if a non-zero velocity component is greater than the specified
     * threshold, and false otherwise.
     */
    public boolean isGreaterThan(float value) {
        if(mVelocity.x != 0 && Math.abs(mVelocity.x) > value) {
            return true;
        } else if(mVelocity.y != 0 && Math.abs(mVelocity.y) > value) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines whether the recorded scroll velocity is less than a given value on either axis.
     * @param value The threshold value to compare against.
     * @return Returns true if a non-zero velocity component is less than the specified
     * threshold, and false otherwise.
     */
    public boolean isLessThan(float value) {
        // A zero component is skipped, so a fully stopped scroll counts as neither greater nor
        // less than any threshold.
        if(mVelocity.x != 0 && Math.abs(mVelocity.x) < value) {
            return true;
        } else if(mVelocity.y != 0 && Math.abs(mVelocity.y) < value) {
            return true;
        } else {
            return false;
        }
    }

    public void lockVelocity() {
        mVelocityLocked = true;
    }

    /**
     * Resets the recorded offset, velocity and time.
     */
    public void reset() {
        // The lock flag is left as it is.
        mLastContentOffset = new Point(0, 0);
        mVelocity = new Point(0, 0);
        mLastRecordTime = 0;
    }

    public void setContentOffset(Point p) {
        long currentTimeStamp = NSDate.getTimeIntervalSince1970(new Date());
        float frequencyOfUpdates = 0.0f;

        // On the first sample, or the first after reset, there is no earlier time. The frequency
        // stays 0 and the velocity comes out as zero.
        if(mLastRecordTime > 0) {
            // A sample with the same time as the last one is skipped, so its delta joins the next.
            if(currentTimeStamp == mLastRecordTime) {
                return;
            }
            frequencyOfUpdates = 1.0f / (currentTimeStamp - mLastRecordTime);
        }

        float dx = p.x - mLastContentOffset.x;
        float dy = p.y - mLastContentOffset.y;
        // Example: offsets 20 apart and timestamps 16 apart give 20 * (1/16) * 1000 = 1250.
        float vx = dx * frequencyOfUpdates * 1000;
        float vy = dy * frequencyOfUpdates * 1000;

        // While locked, the offset and time keep updating but the velocity keeps its last value.
        // After unlocking, the next delta is measured from the latest sample.
        if(!mVelocityLocked) {
            mVelocity = new Point(vx, vy);
        }

        mLastContentOffset = p.clone();
        mLastRecordTime = currentTimeStamp;
    }

    public void unlockVelocity() {
        mVelocityLocked = false;
    }
}
