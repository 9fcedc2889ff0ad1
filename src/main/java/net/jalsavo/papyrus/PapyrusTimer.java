/*
 * Counts down a duration in milliseconds on the main looper and fires the "when-expired" action
 * and script each time it runs out, optionally repeating. Three timers cooperate: the expire timer
 * fires every mTime ms, the pause timer finishes a resumed countdown and then hands over to a new
 * expire timer, and the update timer ticks at the time interval to refresh linked labels and
 * progress views and fire the "when-updated" hooks. Elapsed time is now minus mStartDate while
 * running; once mStartDate is null it is read from mElapsedTime instead. Activation starts the
 * countdown (when autostart) and the update timer, and deactivation cancels both and forgets the
 * linked controls.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusTimer extends PapyrusInputControl {

    /**
     * Returns a zero size whatever helper and frame are passed.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    public PapyrusTimer(final Context context, final Rect bounds) {
        super(context, bounds);
    }

    /**
     * Start of the current countdown period; null when stopped or paused, which makes elapsed-time
     * reads fall back to mElapsedTime.
     */
    private Date mStartDate;
    /**
     * Elapsed ms frozen by "pause"; a nonzero value makes "start" resume rather than begin again,
     * and startPauseTimer resets it to 0.
     */
    private long mElapsedTime;
    /**
     * Countdown length in ms; 0 or less means no expire or pause timer gets scheduled.
     */
    private long mTime;
    private boolean mRepeats;
    /**
     * Number of expirations allowed when mRepeats is false; 0 and 1 both mean one expiration.
     */
    private int mRepeatCount;
    /**
     * Update tick period in ms, kept as a float but truncated to long when scheduled.
     */
    private float mTimeInterval;

    /**
     * Expirations since the last startExpireTimer, reported to the update hooks as "expire-count".
     */
    private int mExpireCount;
    private boolean mRepeatsExpiring;
    private Timer mExpireTimer;
    private Timer mPauseTimer;
    private Timer mUpdateTimer;

    /**
     * Allocated in initAttributes, filled by configureControls and emptied by resetControls.
     */
    private ArrayList<PapyrusProgressView> mTimeProgressViews;
    private ArrayList<PapyrusLabel> mTimeLabels;
    /**
     * Lets didResume skip collecting the controls again when they are still held.
     */
    private boolean mControlsConfigured;

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public long getTime() {
        return mTime;
    }

    public float getTimeInterval() {
        return mTimeInterval;
    }

    public boolean repeats() {
        return mRepeats;
    }

    public void setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Passes the float's decimal string through NSString.timeInterval; a parse exception or a
     * result of 0 or less falls back to 100 ms.
     */
    public void setTimeInterval(float timeInterval) {
        // 기본값은 1/10초
        long interval = 0;
        try {
            interval = NSString.timeInterval(Float.toString(timeInterval));
        }
        catch (Exception e) {
        }
        if (interval <= 0) {
            interval = 100;
        }
        mTimeInterval = interval;
    }

    /**
     * Truncates to whole seconds, then uses H:MM:SS from one hour up and M:SS below, e.g.
     * 3,725,000 ms is 3725 s giving "1:02:05", and 65,400 ms gives "1:05".
     */
    public String getStringFromTime(long msec) {
        long onesec = msec / 1000;
        long min = onesec / 60;
        int hour = (int)onesec / 3600;
        int myMin = (int)min % 60;
        int sec = (int)onesec % 60;

        String timeString = null;
        if (hour > 0) {
            timeString = String.format("%d:%02d:%02d", hour, myMin, sec);
        }
        else {
            timeString = String.format("%d:%02d", myMin, sec);
        }

        return timeString;
    }

    /**
     * Any format other than "auto" is a date pattern applied to msec as an offset from the epoch
     * in GMT, so 90,000 ms is rendered as 00:01:30 on the epoch day; format must not be null.
     */
    @Override
    public String getStringFromTime(long msec, final String format) {
        if (!format.equals("auto")) {
            NSDateFormatter formatter = new NSDateFormatter();
            Date date = new Date(msec);

            formatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            formatter.setDateFormat(format);
            return formatter.getStringFromDate(date);
        }
        else {
            return getStringFromTime(msec);
        }
    }

    /**
     * The timer repeats only when more than one expiration is wanted, so a single-shot countdown
     * never re-arms by itself. With mTime at 0 or less nothing is scheduled, yet the count is
     * reset and mStartDate set, so elapsed time still grows. Any existing expire timer is not
     * cancelled here, so callers stop it first.
     */
    public void startExpireTimer() {
        boolean repeats = false;
        if (mRepeatCount > 1 || mRepeats) {
            repeats = true;
        }
        if (mTime > 0) {
            // The handler runs on the main looper, and the null check drops ticks that arrive
            // after a stop cleared the field.
            mExpireTimer = TimerUtils.createScheduledTimer(mTime, repeats, false, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (mExpireTimer != null) {
                        handleExpireTimer();
                    }
                }
            });
        }
        // Records whether the scheduled timer repeats by itself.
        mRepeatsExpiring = repeats;
        mExpireCount = 0;
        mStartDate = new Date();
    }

    /**
     * Clearing mStartDate makes later elapsed-time reads use mElapsedTime.
     */
    public void stopExpireTimer() {
        if (mExpireTimer != null) {
            mExpireTimer.cancel();
        }
        mExpireTimer = null;
        mStartDate = null;
    }

    /**
     * The hooks are skipped once the view is destroyed, but the count still advances so the repeat
     * limit holds.
     */
    public void handleExpireTimer() {
        if (!isDestroyed()) {
            performActionWhenExpired();
            performScriptWhenExpired();
        }
        ++mExpireCount;
        // With repeat-count 3 and repeats off, expirations 1 and 2 restart the period and
        // expiration 3 cancels the timer.
        if (mRepeats || mExpireCount < mRepeatCount) {
            // Restarting the period makes the elapsed time count from this expiration.
            mStartDate = new Date();
        }
        else {
            if (mExpireTimer != null) {
                mExpireTimer.cancel();
            }
            mExpireTimer = null;
        }
    }

    /**
     * Schedules a one-shot timer for the remaining time, e.g. mTime 10,000 paused at 4,000 fires
     * after 6,000 ms.
     */
    public void startPauseTimer() {
        long interval = Math.max(mTime - mElapsedTime, 0);
        if (interval > 0) {
            mPauseTimer = TimerUtils.createScheduledTimer(interval, false, false, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (mPauseTimer != null) {
                        handlePauseTimer();
                    }
                }
            });
        }
        // Back-dates the start by the saved elapsed time so now minus start continues from 4,000,
        // then clears mElapsedTime so the next "start" counts as a fresh one.
        mStartDate = NSDate.getDateWithTimeIntervalSinceNow(-mElapsedTime);
        mElapsedTime = 0;
    }

    public void stopPauseTimer() {
        if (mPauseTimer != null) {
            mPauseTimer.cancel();
        }
        mPauseTimer = null;
        mStartDate = null;
    }

    /**
     * Fires the same expiry hooks, then, when more expirations are allowed, switches to a
     * repeating full-length expire timer; handleExpireTimer stops that timer once the limit is
     * reached.
     */
    public void handlePauseTimer() {
        if (!isDestroyed()) {
            performActionWhenExpired();
            performScriptWhenExpired();
        }
        ++mExpireCount;
        if (mTime > 0 && (mRepeats || mExpireCount < mRepeatCount)) {
            mStartDate = new Date();
            mExpireTimer = TimerUtils.createScheduledTimer(mTime, true, false, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (mExpireTimer != null) {
                        handleExpireTimer();
                    }
                }
            });
        }
        // Clearing the field lets "start" see both timers idle after the final expiration.
        mPauseTimer = null;
    }

    /**
     * Repeating tick every mTimeInterval ms; an existing update timer is not cancelled first, so
     * didResume checks for null before calling.
     */
    public void startUpdateTimer() {
        mUpdateTimer = TimerUtils.createScheduledTimer((long)getTimeInterval(), true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    /**
     * Cancels and clears the update timer so didResume starts a new one.
     */
    public void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    /**
     * Controls refresh on every tick, but the update hooks fire only while a countdown period or
     * expire timer exists, not while paused or stopped.
     */
    public void handleUpdateTimer() {
        updateControls();

        if (mStartDate != null || mExpireTimer != null) {
            performActionWhenUpdated();
            performScriptWhenUpdated();
        }
    }

    /**
     * Does nothing without "action-when-expired"; otherwise hands the action and its
     * "params-when-expired" to the delegate.
     */
    public void performActionWhenExpired() {
        final String action = valueForProperty("action-when-expired", null);
        if (action != null) {
            final HashMap<String ,Object> params = paramsForProperty("params-when-expired");
            PapyrusActionParams dataParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, dataParams);
        }
    }

    /**
     * Runs "script-when-expired" with its optional form and an empty parameter map.
     */
    public void performScriptWhenExpired() {
        final String script = valueForProperty("script-when-expired", null);
        if (script != null) {
            final String form = valueForProperty("form-when-expired", null);
            final HashMap<String, Object> params = new HashMap<String, Object>();
            performScript(script, form, params);
        }
    }

    /**
     * Adds elapsed and remaining time as formatted strings, e.g. mTime 60,000 and 12,300 elapsed
     * give "0:12" and, from 47,700 ms, "0:47"; remaining never goes below 0.
     */
    public void performActionWhenUpdated() {
        final String action = valueForProperty("action-when-updated", null);
        if (action != null) {
            final HashMap<String, Object> params = paramsForProperty("params-when-updated");
            PapyrusActionParams actionParams = new PapyrusDataActionParams(params);

            long elapsedTime;
            if (mStartDate != null) {
                elapsedTime = NSDate.getTimeIntervalSinceDate(new Date(), mStartDate);
            }
            else {
                elapsedTime = mElapsedTime;
            }
            long expireTime = Math.max(mTime - elapsedTime, 0);

            actionParams.setValueForProperty("elapsed-time", getStringFromTime(elapsedTime));
            actionParams.setValueForProperty("expire-time", getStringFromTime(expireTime));
            actionParams.setValueForProperty("expire-count", "" + mExpireCount);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    /**
     * Same values as the update action, passed into the script's parameter map.
     */
    public void performScriptWhenUpdated() {
        final String script = valueForProperty("script-when-updated", null);
        if (script != null) {
            final String form = valueForProperty("form-when-updated", null);
            final HashMap<String, Object> params = new HashMap<String, Object>();

            long elapsedTime;
            if (mStartDate != null) {
                elapsedTime = NSDate.getTimeIntervalSinceDate(new Date(), mStartDate);
            }
            else {
                elapsedTime = mElapsedTime;
            }
            long expireTime = Math.max(mTime - elapsedTime, 0);
            params.put("elapsed-time", getStringFromTime(elapsedTime));
            params.put("expire-time", getStringFromTime(expireTime));
            params.put("expire-count", "" + mExpireCount);
            performScript(script, form, params);
        }
    }

    /**
     * Asks the delegate for views owned by this timer's identifier; with an empty identifier
     * nothing is collected, but the flag is still set so didResume does not retry.
     */
    public void configureControls() {
        // Label, ProgressView를 가져옴
        final String owner = getIdentifier();
        if (owner.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, owner);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }

        mControlsConfigured = true;
    }

    /**
     * Keeps only labels and progress views whose "type" property is "time" and ignores every other
     * view.
     */
    public void configureControlsForObjectViews(final ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                if (label.valueForProperty("type").equals("time")) {
                    mTimeLabels.add(label);
                }
            }
            else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                if (progressView.valueForProperty("type").equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            }
        }
    }

    /**
     * Forgetting the controls and clearing the flag makes the next didResume collect them again.
     */
    public void resetControls() {
        mTimeProgressViews.clear();
        mTimeLabels.clear();

        mControlsConfigured = false;
    }

    /**
     * Progress views show remaining seconds on a 0 to mTime scale, so the bar shrinks as time
     * passes; labels show remaining time, or elapsed time when "inverts-value" is set.
     */
    public void updateControls() {
        long elapsedTime;
        if (mStartDate != null) {
            elapsedTime = NSDate.getTimeIntervalSinceDate(new Date(), mStartDate);
        }
        else {
            elapsedTime = mElapsedTime;
        }

        long expireTime = Math.max(mTime - elapsedTime, 0);

        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.isDestroyed()) {
                if (progressView.boolValueForProperty("hides-when-expired", false)) {
                    progressView.setHidden(expireTime == 0);
                }
                progressView.setMinValue(0);
                progressView.setMaxValue(mTime / 1000.0f);
                progressView.setProgress(expireTime / 1000.0f);
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (!label.isDestroyed()) {
                long time = label.boolValueForProperty("inverts-value", false) ? elapsedTime : expireTime;
                String format = label.valueForProperty("format", "auto");

                // 만료 시간이 가까워서 시간 포맷에 msec이 포함되어 있지 않을 때 1000msec의 배수로 올림
                // 00:00.45 -> 00:01 / ( 00:01.00 -> 00:01 )
                if (label.boolValueForProperty("hides-when-expired", false)) {
                    label.setHidden(expireTime == 0);
                }
                // Rounds up to the next whole second for formats without fractions, e.g. 1,001 ms
                // becomes 2,000 and 0 stays 0.
                if (!format.contains(".")) {
                    time = time > 0 ? (((time - 1) / 1000) + 1) * 1000 : 0;
                }
                label.setText(getStringFromTime(time, format));
            }
        }
    }

    /**
     * "autostart" defaults to true; the update timer starts even when the countdown does not, so
     * controls still show the idle values.
     */
    @Override
    public void didActivate() {
        super.didActivate();

        if (boolValueForProperty("autostart", true)) {
            startExpireTimer();
        }

        configureControls();
        startUpdateTimer();
    }

    /**
     * Cancels the running timers and drops the linked controls, which the next activation or
     * resume collects again.
     */
    @Override
    public void didDeactivate() {
        super.didDeactivate();

        if (mExpireTimer != null) {
            stopExpireTimer();
        }

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }

        resetControls();
    }

    /**
     * Collects the controls only if they were reset and starts the update timer only if none is
     * running.
     */
    @Override
    public void didResume() {
        super.didResume();

        if (!mControlsConfigured) {
            configureControls();
        }

        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
    }

    /**
     * Only the update timer stops, so expire and pause timers keep counting while suspended.
     */
    @Override
    public void didSuspend() {
        super.didSuspend();

        stopUpdateTimer();
    }

    /**
     * The control lists are created here and must exist before configureControls or updateControls
     * runs.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
    }

    @Override
    public void performAction(final String action, final PapyrusActionParams params) {
        if (action.equals("start")) {
            // An mElapsedTime of 0 means there is no paused countdown; a fresh start happens only
            // when neither timer is active, so a repeated "start" does not schedule twice.
            if (mElapsedTime == 0) {
                // 만료되어서 다시 시작
                if (mExpireTimer == null && mPauseTimer == null) {
                    startExpireTimer();
                }
            }
            else {
                // 만료 전에 정지되어서 재개
                startPauseTimer();
            }
        }
        else if (action.equals("pause")) {
            // Elapsed time is captured before the stops, which clear mStartDate; pausing again
            // while paused keeps the earlier value.
            mElapsedTime = mStartDate != null ? NSDate.getTimeIntervalSinceDate(new Date(), mStartDate) : mElapsedTime;
            stopExpireTimer();
            stopPauseTimer();
        }
        else if (action.equals("restart")) {
            stopExpireTimer();
            stopPauseTimer();
            startExpireTimer();
        }
        else if (action.equals("expire")) {
            stopExpireTimer();
            stopPauseTimer();
            performActionWhenExpired();
            performScriptWhenExpired();
        }
        else if (action.equals("cancel")) {
            stopExpireTimer();
            stopPauseTimer();
        }
        else if (action.equals("time")) {
            // Reads the new duration from the action's params and restarts the countdown with it.
            mTime = params.timeIntervalForProperty("time");
            stopExpireTimer();
            stopPauseTimer();
            startExpireTimer();
        }
        else {
            super.performAction(action, params);
        }
    }

    @Override
    public boolean shouldSuspendWhenReuse() {
        return false;
    }

    /**
     * Refreshes the linked controls along with the base status update.
     */
    @Override
    public void updateStatus() {
        super.updateStatus();

        updateControls();
    }

    /**
     * Drops the linked controls so they are collected again for the new object.
     */
    @Override
    public void replaceObject(final PapyrusObject object, final PapyrusObjectHelper helper) {
        super.replaceObject(object, helper);

        resetControls();
    }

    /**
     * Loads duration, repeat settings and tick period from the object; the 0.1 default tick passes
     * through setTimeInterval.
     */
    @Override
    public void setObject(final PapyrusObject object, final PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        mTime = timeIntervalForProperty("time");
        mRepeatCount = intValueForProperty("repeat-count", 0);
        mRepeats = boolValueForProperty("repeats", false);
        setTimeInterval(floatValueForProperty("time-interval", 0.1f));
    }

    /**
     * Handles only "time", "time-interval", "repeats" and "repeat-count" beyond the base class;
     * timers already running are not rescheduled, so the values take effect at the next start.
     */
    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        for (String key : properties.keySet()) {
            final String value = NSDictionary.getStringForKey(properties, key);

            if (key.equals("time")) {
                mTime = NSString.timeInterval(value);
            }
            else if (key.equals("time-interval")) {
                float timeInterval = NSDictionary.getFloatForKey(properties, key);
                setTimeInterval(timeInterval);
            }
            else if (key.equals("repeats")) {
                mRepeats = PapyrusObject.boolForValue(value);
            }
            else if (key.equals("repeat-count")) {
                mRepeatCount = NSString.integerValue(value);
            }
        }
    }

}
