/*
 * Records audio into an m4a file through BKAudioRecorder and keeps a set of linked controls in
 * step with the recorder's state. setObject reads the file name, autorecord flag and time limit
 * from the object's properties, and initAttributes must already have created the recorder, the
 * time object and the control lists that those setters and the control methods use. didActivate
 * may start recording, collects the controls whose owner is this view's identifier, and starts a
 * repeating timer whose ticks refresh those controls and fire the "recording" hooks. The recorder
 * reports back through the delegate methods, and each of these fires the configured action and
 * script for record, finish or failure.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusAudioRecordView extends PapyrusObjectView implements BKAudioRecorder.Delegate {
    private BKAudioRecorder mAudioRecorder;
    private String mFilename;
    /**
     * File URL of the recording; stays null until setFilename receives a non-empty name, and
     * record() does nothing while it is null.
     */
    private Uri mURL;
    /**
     * Passed to the recorder when a new recording starts; its end time is the recording limit in
     * milliseconds.
     */
    private BKMediaTime mRecordingTime;
    private boolean mAutorecord;
    private Timer mUpdateTimer;
    /**
     * True once configureControls has run; didResume uses it to rebuild controls only after
     * resetControls has cleared them.
     */
    private boolean mControlsConfigured;
    /**
     * Controls bound to this recorder, sorted by their "type" property in
     * configureControlsForObjectViews and refreshed on every timer tick by updateControls.
     */
    private ArrayList<PapyrusButton> mRecordButtons;
    private ArrayList<PapyrusButton> mPlayButtons;
    private ArrayList<PapyrusButton> mPauseButtons;
    private ArrayList<PapyrusButton> mStopButtons;
    private ArrayList<PapyrusSectionView> mRecordSections;
    private ArrayList<PapyrusSectionView> mPlaySections;
    private ArrayList<PapyrusSectionView> mPauseSections;
    private ArrayList<PapyrusSectionView> mStopSections;
    private ArrayList<PapyrusSlider> mTimeSliders;
    private ArrayList<PapyrusProgressView> mTimeProgressViews;
    private ArrayList<PapyrusLabel> mTimeLabels;
    /**
     * Snapshot of shouldRecordWhenResume taken in didSuspend when pausing on suspend; didResume
     * reads it and does not reset it, so it keeps its last value.
     */
    private boolean mShouldRecordWhenResume;

    public PapyrusAudioRecordView(Context context, Rect frame) {
        super(context, frame);
    }

    //Getter

    public BKMediaTime getRecordingTime() {
        return mRecordingTime;
    }

    public String getFilename() {
        // When no filename has been set this falls back to "record.m4a", though mURL stays null
        // until setFilename succeeds.
        return (mFilename != null)? mFilename : "record.m4a";
    }

    public Uri getURL() {
        return mURL;
    }

    private Uri getURLForAudioWithFilename(String filename) {
        // Builds the path the resource loader gives for the name under "Records", then replaces
        // whatever extension it has with m4a, so "memo.wav" and "memo" lead to the same file.
        String pathForAudio = getResourceLoader().getDataPathWithName(filename, "Records");
        pathForAudio = NSString.getStringByDeletingPathExtension(pathForAudio);
        pathForAudio = NSString.getStringByAppendingPathExtension(pathForAudio, "m4a");
        return NSURL.getFileURLWithPath(pathForAudio);
    }

    public long getLimitTime() {
        // In milliseconds, the same end time the recorder receives through getRecordingTime().
        return mRecordingTime.getEndTime();
    }

    public long getCurrentTime() {
        return mAudioRecorder.getCurrentTime();
    }

    /**
     * Formats a duration as m:ss, or h:mm:ss once it reaches an hour; 65000 ms gives "1:05", and
     * 3725000 ms gives 3725 s, hour 1, minute 62 % 60 = 2, second 5, so "1:02:05".
     */
    public String getStringFromTime(long milliseconds) {
        int seconds = (int)(milliseconds / 1000);
        int hour = seconds / 3600;
        int minute = (int)(milliseconds / 1000 / 60) % 60;
        int second = seconds % 60;
        if (hour > 0) {
            return (String.format("%d:%02d:%02d", hour, minute, second));
        }

        return (String.format("%d:%02d", minute, second));
    }

    @Override
    public String getStringFromTime(long milliseconds, String dateFormat) {
        // A custom pattern formats the milliseconds as a date in GMT, so a duration under a day
        // reads as clock time without any offset; "auto" uses the plain m:ss formatter.
        if (!dateFormat.equals("auto")) {
            NSDateFormatter dateFormatter = new NSDateFormatter();
            Date date = new Date(milliseconds);
            dateFormatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            dateFormatter.setDateFormat(dateFormat);
            return dateFormatter.getStringFromDate(date);
        }
        else {
            return (getStringFromTime(milliseconds));
        }
    }

    public UIView getRecordView() {
        return null;
    }

    //Setter

    public void setFilename(String filename) {
        // Null or empty names are ignored, so the previous filename and URL stay in place.
        if (filename == null || filename.equals("")) {
            return;
        }

        mFilename = filename;
        Uri newURL = getURLForAudioWithFilename(filename);

        if (newURL != null) {
            this.setURL(newURL);
        }
    }

    private void setURL(Uri URL) {
        // Any file already at the new path is deleted, so assigning a filename discards an earlier
        // recording of the same name.
        mURL = URL;
        if (BKFileManager.fileExistsAtPath(mURL.getPath())) {
            BKFileManager.removeItemAtPath(mURL.getPath());
        }
    }

    public void setLimitTime(long time) {
        // A zero limit, for example when "limit-seconds" is absent, falls back to the interval
        // NSString.timeInterval parses from "60".
        if (time == 0) {
            time = NSString.timeInterval("60");
        }

        mRecordingTime.setEndTime(time);
    }

    public boolean isPrepared() {
        if (mAudioRecorder != null) {
            return mAudioRecorder.isPrepared();
        }
        return false;
    }

    public boolean isRecording() {
        if (mAudioRecorder != null) {
            return mAudioRecorder.isRecording();
        }
        return false;
    }

    public boolean isPaused() {
        if (mAudioRecorder != null) {
            return mAudioRecorder.isPaused();
        }
        return false;
    }

    public boolean isFinished() {
        if (mAudioRecorder != null) {
            return mAudioRecorder.isFinished();
        }
        // With no recorder, for example after release(), the view counts as finished, while the
        // other state checks report false.
        return true;
    }

    public boolean isAutorecord() {
        return mAutorecord;
    }

    public void setAutorecord(boolean autorecord) {
        mAutorecord = autorecord;
    }

    public boolean shouldPauseWhenSuspend() {
        // Pausing on suspend is on unless the property turns it off.
        return boolValueForProperty("pauses-when-suspend",true);
    }

    public boolean shouldRecordWhenResume() {
        // Defaults to the autorecord flag, so an autorecording view also resumes recording unless
        // "records-when-resume" says otherwise.
        return boolValueForProperty("records-when-resume", isAutorecord());
    }

    //Record Settings

    public HashMap<String, Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder audioRecorder) {
        return null;
    }

    public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder audioRecorder, boolean isFinished) {
        // Success needs both the recorder's finished flag and the output file on disk; a finished
        // recorder that left no file reports "no".
        boolean successful = false;

        if(isFinished) {
            if (BKFileManager.fileExistsAtPath(audioRecorder.getURL().getPath())) {
                successful = true;
            }
        }
        performActionWhenFinished(successful);
        performScriptWhenFinished(successful);
        // Runs after the hooks so the controls are collected again once the finish has been
        // handled.
        configureControls();
    }

    public void audioRecorderDidStartRecordingSuccessfully(BKAudioRecorder audioRecorder, boolean isStarted) {
        // The record hooks fire only when the recorder reports that the start succeeded.
        if(isStarted) {
            performActionWhenRecord();
            performScriptWhenRecord();
        }
    }
    public void audioRecorderDidFailForReason(BKAudioRecorder audioRecorder, String errorType, String errorMessage) {
        performActionWhenFailedForReason(errorType, errorMessage);
        performScriptWhenFailedForReason(errorType, errorMessage);
    }

    //Controls

    public void configureControls() {
        ArrayList<PapyrusObjectView> objectViews;
        // Controls are found by owner: the delegate returns the object views whose owner matches
        // this view's identifier, so an empty identifier or a missing delegate binds nothing.
        String owner = getIdentifier();

        if ((owner.length() > 0) && (getDelegate() != null)) {
            objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, owner);

            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }

        // Set even when nothing was found, so didResume does not retry. The lists are only
        // appended to here; resetControls empties them first, as the "configure-controls" action
        // does.
        mControlsConfigured = true;
    }

    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Each view lands in at most one list by its class and "type" property; views of other
        // classes, or with other types, are ignored.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String buttonType = button.valueForProperty("type");
                if (buttonType.equals("record")) {
                    mRecordButtons.add(button);
                }
                else if (buttonType.equals("pause")) {
                    mPauseButtons.add(button);
                }
                else if (buttonType.equals("stop")) {
                    mStopButtons.add(button);
                }
                else if (buttonType.equals("play")) {
                    mPlayButtons.add(button);
                }
            }
            else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView section = (PapyrusSectionView)objectView;
                String sectionType = section.valueForProperty("type");
                if (sectionType.equals("record")) {
                    mRecordSections.add(section);
                }
                else if (sectionType.equals("pause")) {
                    mPauseSections.add(section);
                }
                else if (sectionType.equals("stop")) {
                    mStopSections.add(section);
                }
                else if (sectionType.equals("play")) {
                    mPlaySections.add(section);
                }
            }
            else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                String recorderType = slider.valueForProperty("type");
                if (recorderType.equals("time")) {
                    mTimeSliders.add(slider);
                }
            }
            else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String recorderType = progressView.valueForProperty("type");
                if (recorderType.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            }
            else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String recorderType = label.valueForProperty("type");
                if (recorderType.equals("time")) {
                    mTimeLabels.add(label);
                }
            }
        }
    }

    public void resetControls() {
        mRecordButtons.clear();
        mRecordSections.clear();
        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mControlsConfigured = false;
    }

    public void updateControls() {
        // Both values are read once, so every control in a tick shows the same moment.
        long currentTime = getCurrentTime();
        long limitTime = getLimitTime();

        for (PapyrusButton button : mRecordButtons) {
            if (button.isDestroyed()) continue;
            // Record controls are selected only while actively recording; paused or finished
            // leaves them unselected.
            if (isFinished() || !isRecording()) {
                button.setSelected(false);
            }
            else {
                button.setSelected(true);
            }
        }
        for (PapyrusSectionView section : mRecordSections) {
            if (section.isDestroyed()) continue;
            if (isFinished() || !isRecording()) {
                section.setSelected(false);
            }
            else {
                section.setSelected(true);
            }
        }
        for (PapyrusButton button : mPauseButtons) {
            if (button.isDestroyed()) continue;
            if (isRecording()) {
                button.setSelected(true);
            }
            else {
                button.setSelected(false);
            }
        }
        for (PapyrusSectionView section : mPauseSections) {
            if (section.isDestroyed()) continue;
            if (isRecording()) {
                section.setSelected(true);
            }
            else {
                section.setSelected(false);
            }
        }
        for (PapyrusButton button : mStopButtons) {
            if (button.isDestroyed()) continue;
            // Stop controls are enabled only while recording, since this checks isRecording alone.
            if (isRecording()) {
                button.setEnabled(true);
            }
            else {
                button.setEnabled(false);
            }
        }
        for (PapyrusSectionView section : mStopSections) {
            if (section.isDestroyed()) continue;
            if (isRecording()) {
                section.setEnabled(true);
            }
            else {
                section.setEnabled(false);
            }
        }

        for (PapyrusButton button : mPlayButtons) {
            if (button.isDestroyed()) continue;
            // Play controls depend only on whether the recording file exists on disk, not on
            // recorder state.
            if (BKFileManager.fileExistsAtPath(getURL().getPath())) {
                button.setEnabled(true);
            }
            else {
                button.setEnabled(false);
            }
        }
        for (PapyrusSectionView section : mPlaySections) {
            if (section.isDestroyed()) continue;
            if (BKFileManager.fileExistsAtPath(getURL().getPath())) {
                section.setEnabled(true);
            }
            else {
                section.setEnabled(false);
            }
        }
        for (PapyrusSlider slider : mTimeSliders) {
            if (slider.isDestroyed()) continue;
            slider.setMinValue(0);
            // The limit is in milliseconds and the slider works in seconds, so a 60000 ms limit
            // gives a range of 0 to 60.
            slider.setMaxValue((float)limitTime / 1000);
            // Integer division drops the fraction, so the position moves in whole seconds; 2500 ms
            // shows as 2.
            slider.setProgress(currentTime / 1000);
        }
        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (progressView.isDestroyed()) continue;
            progressView.setMinValue(0);
            progressView.setMaxValue((float)limitTime / 1000);
            progressView.setProgress(currentTime / 1000);
        }
        for (PapyrusLabel label : mTimeLabels) {
            if (label.isDestroyed()) continue;
            long time;
            // An inverting label counts down: a 60000 ms limit with 15000 ms recorded gives 45000
            // ms, shown as "0:45" in auto format.
            if (label.boolValueForProperty("inverts-value", false)) {
                time = limitTime - currentTime;
            }
            else {
                time = currentTime;
            }
            String format = label.valueForProperty("format", "auto");
            if (format.equals("auto"))
                label.setText(getStringFromTime(time));
            else
                label.setText(getStringFromTime(time, format));
        }
    }

    public void updateStatus() {
        // Runs after the superclass so the controls reflect the state just updated.
        super.updateStatus();
        updateControls();
    }

    //action
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("record")) {
            // With "toggle", one action alternates: when not recording it starts or continues,
            // otherwise it pauses, or stops when "stop-when-paused" is set.
            if (params.boolValueForProperty("toggle", false)) {
                if (isFinished() || !isRecording()) {
                    record();
                } else if (params.boolValueForProperty("stop-when-paused", false)) {
                    stop();
                } else {
                    pause();
                }
            }
            else {
                record();
            }
        }
        else if (action.equals("pause")) {
            pause();
        }
        else if (action.equals("stop")) {
            stop();
        }
        else if (action.equals("delete")) {
            // Deletes the recording file but leaves the URL, so a later record() writes to the
            // same path again.
            if (BKFileManager.fileExistsAtPath(getURL().getPath())) {
                BKFileManager.removeItemAtPath(getURL().getPath());
            }
        }
        else if (action.equals("move")) {
            // Moves the file to the path built for the given filename, the current one by default;
            // mURL is not updated, so the view keeps pointing at the old path.
            String filename = params.valueForProperty("filename", getFilename());
            Uri destinationURL = getURLForAudioWithFilename(filename);
            if (BKFileManager.fileExistsAtPath(getURL().getPath())) {
                BKFileManager.moveItemAtPath(getURL().getPath(), destinationURL.getPath());
            }
        }
        else if (action.equals("configure-controls")) {
            // Clearing first keeps the lists from holding the same control twice.
            resetControls();
            configureControls();
        }
        else {
            super.performAction(action, params);
        }
    }

    //State

    public void record() {
        if (getURL() == null) return;

        // A finished or unprepared recorder starts a new recording at the URL with the time limit;
        // otherwise record() continues the current, paused one.
        if (isFinished() || !isPrepared()) {
            mAudioRecorder.recordWithURL(getURL(), getRecordingTime());
        }
        else {
            mAudioRecorder.record();
        }
    }

    public void pause() {
        // Pausing is only allowed while actively recording, so the pause hooks never fire for a
        // paused or finished recorder.
        if (isFinished() || !isRecording()) return;

        mAudioRecorder.pause();

        performActionWhenPaused();
        performScriptWhenPaused();
    }

    public void resume() {
        // Only a prepared, unfinished and paused recorder can continue, and only when the resume
        // property allows recording again.
        if (isFinished() || !isPrepared()) return;
        if (!isPaused()) return;

        if (shouldRecordWhenResume()) {
            record();
        }
    }

    public void stop() {
        // The recorder is told to stop while recording or paused, so a paused recording is
        // finished too.
        if (isRecording() || isPaused()) {
            mAudioRecorder.stop();
        }
    }

    public void initAttributes() {
        super.initAttributes();
        mRecordButtons = new ArrayList<PapyrusButton>();
        mRecordSections = new ArrayList<PapyrusSectionView>();
        mPlayButtons = new ArrayList<PapyrusButton>();
        mPlaySections = new ArrayList<PapyrusSectionView>();
        mPauseButtons = new ArrayList<PapyrusButton>();
        mPauseSections = new ArrayList<PapyrusSectionView>();
        mStopButtons = new ArrayList<PapyrusButton>();
        mStopSections = new ArrayList<PapyrusSectionView>();
        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();

        mRecordingTime = new BKMediaTime();
        // The recorder calls back into this view's delegate methods, so the finish, start and
        // failure hooks depend on this registration.
        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);
    }

    public void initSubviews() {
        super.initSubviews();
        loadRecordView();
    }

    public void loadRecordView() {

    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Goes through setFilename, so an existing file with this name is deleted when the object
        // is applied.
        setFilename(valueForProperty("filename", "record.m4a"));
        setAutorecord(boolValueForProperty("autorecord", false));
        // A missing or zero "limit-seconds" is replaced by the default in setLimitTime.
        setLimitTime(timeIntervalForProperty("limit-seconds"));
    }

    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.replaceObject(object, helper);
        // Only the lists are cleared here; didResume rebuilds them because mControlsConfigured is
        // now false.
        resetControls();
    }

    public void didActivate() {
        super.didActivate();
        if (isAutorecord()) {
            // Recording starts before the controls are collected, and the timer's first tick then
            // shows the recording state.
            record();
        }
        configureControls();
        startUpdateTimer();
    }

    public void didDeactivate() {
        super.didDeactivate();
        // Stopping on deactivation finishes a recording or paused session, which triggers the
        // finish callback.
        stop();
        resetControls();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    public void didSuspend() {
        super.didSuspend();
        if (shouldPauseWhenSuspend()) {
            // The resume decision is captured before pausing, and only when pausing on suspend is
            // enabled.
            mShouldRecordWhenResume = shouldRecordWhenResume();

            if(isRecording()) {
                pause();
            }
        }
    }

    public void didResume() {
        super.didResume();
        // Recording continues only if didSuspend captured a true value; record() continues a
        // paused session instead of starting a new one.
        if (mShouldRecordWhenResume) {
            record();
        }
        if (!mControlsConfigured) {
            configureControls();
        }
        // The timer starts again only if none is running, so resuming does not stack a second
        // timer.
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
    }

    public boolean shouldSuspendWhenReuse() {
        return (false);
    }

    public void release() {
        super.release();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        if (mAudioRecorder != null) {
            // The recorder is stopped before it is released and then dropped, after which
            // isFinished reports true and the other state checks report false.
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    //Timer
    public void startUpdateTimer() {
        // Timer ticks are handled on the main looper, so control updates and hook calls run on the
        // main thread.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A tick already queued when stopUpdateTimer runs finds the field null and is
                // dropped.
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    public void stopUpdateTimer() {
        // Callers must check that a timer exists, because this dereferences it without a check.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    public void handleUpdateTimer() {
        // Controls are refreshed on every tick, but the recording hooks fire only while actively
        // recording, not while paused.
        updateControls();

        if (isRecording()) {
            performActionWhenRecording();
            performScriptWhenRecording();
        }
    }

    //Action

    public void performActionWhenRecord() {
        String action = valueForProperty("action-when-record", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-record");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            // Each action gets its configured params plus the recording path under "url".
            actionParams.setValueForProperty("url", getURL().getPath());
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenPaused() {
        String action = valueForProperty("action-when-paused", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-paused");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", getURL().getPath());
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenRecording() {
        String action = valueForProperty("action-when-recording", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-recording");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", getURL().getPath());
            // The current time goes in as a string of milliseconds, for example "2500".
            actionParams.setValueForProperty("current-time", "" + getCurrentTime());
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenFinished(boolean isSuccess) {
        String action = valueForProperty("action-when-finished", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-finished");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", getURL().getPath());
            // The outcome becomes "yes" or "no", following the file-existence check in the finish
            // callback.
            actionParams.setValueForProperty("success", isSuccess ? "yes" : "no");
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenFailedForReason(String errorType, String errorMessage) {
        String action = valueForProperty("action-when-failed", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-failed");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            // Failure actions carry the error type and message instead of the file path.
            actionParams.setValueForProperty("reason", errorType);
            actionParams.setValueForProperty("result", errorMessage);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    //Script

    public void performScriptWhenRecord() {
        String script = valueForProperty("script-when-record", null);
        if (script != null) {
            String identifier = valueForProperty("form-when-record", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            // Of the script hooks, only the record hook includes this view's identifier.
            values.put("id", getIdentifier());
            values.put("url", getURL().getPath());
            performScript(script, identifier, values);
        }
    }

    public void performScriptWhenPaused() {
        String script = valueForProperty("script-when-paused", null);
        if (script != null) {
            String identifier = valueForProperty("form-when-paused", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("url", getURL().getPath());
            performScript(script, identifier, values);
        }
    }

    public void performScriptWhenRecording() {
        String script = valueForProperty("script-when-recording", null);
        if (script != null) {
            String identifier = valueForProperty("form-when-recording", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("url", getURL().getPath());
            // Unlike the action params, scripts receive the current time as a number in
            // milliseconds.
            values.put("current-time", getCurrentTime());
            performScript(script, identifier, values);
        }
    }

    public void performScriptWhenFinished(boolean isSuccess) {
        String script = valueForProperty("script-when-finished", null);
        if (script != null) {
            String identifier = valueForProperty("form-when-finished", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("url", getURL().getPath());
            // Scripts receive the outcome as a boolean rather than "yes" or "no".
            values.put("success", isSuccess);
            performScript(script, identifier, values);
        }
    }

    public void performScriptWhenFailedForReason(String errorType, String errorMessage) {
        String script = valueForProperty("script-when-failed", null);
        if (script != null) {
            String identifier = valueForProperty("form-when-failed", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            // Failure scripts receive the error type and message, with no path.
            values.put("reason", errorType);
            values.put("result", errorMessage);
            performScript(script, identifier, values);
        }
    }
}
