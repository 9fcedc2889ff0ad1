/*
 * Shows a running elapsed time, kept in mTimeInterval, which grows while a scheduled timer on the
 * main looper ticks. Each tick adds the time since mLastTime, records a new mLastTime, and redraws
 * the label as M:SS or H:MM:SS. A data source, when set, replaces the displayed interval and
 * supplies a background image per second, fetched only when the seconds value changes. start
 * resets the total to zero, resume continues from it, and pause and stop halt the timer after
 * counting the last partial tick. mTimeLabel must be assigned with setTimeLabel before any of
 * these, since updateStatus writes to it.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;
import java.util.Timer;

import net.jalsavo.basekit.graphics.Rect;

public class BKTimerLabel extends BKView {

    public interface DataSource {
        public long getTimeIntervalInTimerLabel(BKTimerLabel label);
        public UIImage getBackgroundImageInTimerLabel(BKTimerLabel label, int second);
    }

    private UILabel mTimeLabel;
    private UIImageView mBackgroundView;
    private long mTimeInterval;
    private long mLastSeconds;
    private Date mLastTime;
    private DataSource mDataSource;
    private Timer mUpdateTimer;
    
    private String getStringFromTime(long milliseconds) {
        // Example: 3725000 ms gives 3725 s, so hours 1, minutes 2 and seconds 5 give "1:02:05";
        // 65000 ms gives "1:05".
        long totalSeconds = milliseconds / 1000;
        int seconds = (int)(totalSeconds % 60d);
        int minutes = (int)((totalSeconds / 60d) % 60d);
        int hours = (int)(totalSeconds / 3600d);
        
        String ret;
        if (hours > 0) ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
        else ret = String.format("%d:%02d", minutes, seconds);
        return ret;
    }
    private long getTimeInterval() {
        // A data source replaces the locally accumulated interval for display only; accumulation
        // continues underneath.
        if (mDataSource != null) return mDataSource.getTimeIntervalInTimerLabel(this);
        else return mTimeInterval;
    }
    private void handleUpdateTimer() {
        // The order matters: the elapsed time is added before mLastTime moves forward, otherwise
        // the gap would be lost or counted twice.
        recalcTimeInterval();
        recordLastDate();
        updateStatus();
    }
    private void recalcTimeInterval() {
        Date currentDate = new Date();
        long intervalDelta = NSDate.getTimeIntervalSinceDate(currentDate, mLastTime);
        // Adds the interval NSDate reports between now and mLastTime, so each call must be
        // followed by recordLastDate to start the next measurement.
        mTimeInterval += intervalDelta;
    }
    private void recordLastDate() {
        mLastTime = new Date();
    }
    private void startUpdateTimer() {
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The null check drops messages still queued after stopUpdateTimer has cleared the
                // timer.
                if (mUpdateTimer != null) BKTimerLabel.this.handleUpdateTimer();
            }
        });
        // The start time of the first measurement is set when the timer starts, not at the first
        // tick.
        recordLastDate();
    }
    private void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
        // Counts the time since the last tick, so a pause keeps the exact total rather than losing
        // up to one tick.
        recalcTimeInterval();
    }
    private void updateStatus() {
        long timeInterval = getTimeInterval();
        
        int seconds = (int)((timeInterval / 1000) % 60);
        mTimeLabel.setText(getStringFromTime(timeInterval));
        
        // mLastSeconds starts at Integer.MAX_VALUE - 1, which seconds (0 to 59) never equals, so
        // the first update always loads a background image.
        int lastSeconds = (int)mLastSeconds;
        if (seconds != lastSeconds) {
            // The image is only requested when both a background view and a data source are set;
            // mLastSeconds advances either way.
            if (mBackgroundView != null && mDataSource != null) mBackgroundView.setImage(mDataSource.getBackgroundImageInTimerLabel(this, seconds));
            mLastSeconds = seconds;
        }
    }
    
    public BKTimerLabel(Context context) {
        super(context);
    }
    public BKTimerLabel(Context context, Rect rect) {
        super(context, rect);
    }
    public BKTimerLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public BKTimerLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public View getBackgroundView() {
        return mBackgroundView;
    }
    public DataSource getDataSource() {
        return mDataSource;
    }
    public UIFont getFont() {
        return mTimeLabel.getFont();
    }
    public int getTextColor() {
        return mTimeLabel.getTextColor();
    }
    public UILabel getTimeLabel() {
        return mTimeLabel;
    }
    
    @Override
    public void initAttributes() {
        super.initAttributes();
        
        // Set here so the first updateStatus always counts as a change of second.
        mLastSeconds = Integer.MAX_VALUE - 1;
    }
    public void pause() {
        if (mUpdateTimer != null) stopUpdateTimer();
        updateStatus();
    }
    @Override
    public void release() {
        super.release();
        // Stops the timer so no further ticks reach a released view.
        if (mUpdateTimer != null) stopUpdateTimer();
    }
    public void resume() {
        // Unlike start, resume keeps the accumulated time.
        if (mUpdateTimer == null) startUpdateTimer();
        updateStatus();
    }
    public void setBackgroundView(UIImageView backgroundView) {
        mBackgroundView = backgroundView;
    }
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }
    public void setFont(UIFont font) {
        mTimeLabel.setFont(font);
    }
    public void setTextColor(int textColor) {
        mTimeLabel.setTextColor(textColor);
    }
    public void setTimeLabel(UILabel timeLabel) {
        mTimeLabel = timeLabel;
    }
    public void start() {
        // If the timer is already running, it keeps running and only the total is reset; the next
        // tick still adds the time since the last tick.
        mTimeInterval = 0;
        if (mUpdateTimer == null) startUpdateTimer();
        updateStatus();
    }
    public void stop() {
        // Same steps as pause; the accumulated time stays displayed until start resets it.
        if (mUpdateTimer != null) stopUpdateTimer();
        updateStatus();
    }
}
