/*
 * Records audio to a URI through an AVAudioRecorder, taking recording settings from the delegate
 * or from built-in defaults, and handles the record permission and an optional end-time limit.
 * prepareWithURL and recordWithURL stop any current recording and create a new recorder, after
 * asking for permission when it is missing; recordWithURL also starts recording at once. record,
 * pause and stop then drive that recorder, and a main-looper timer stops recording once the
 * BKMediaTime end time is passed. The recorder's results and failures are passed to this class's
 * Delegate with the wrapper as the source, and the getters return 0 or false while no recorder
 * exists.
 */
package net.jalsavo.basekit;

import android.Manifest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Timer;

public class BKAudioRecorder implements AVAudioRecorder.Delegate {

    @Override
    public void audioRecorderDidFailForReason(AVAudioRecorder audioRecorder, String reason, String message) {
        if (mDelegate != null) {
            mDelegate.audioRecorderDidFailForReason(BKAudioRecorder.this, reason, message);
        }
    }

    @Override
    public void audioRecorderDidFinishRecordingSuccessfully(AVAudioRecorder audioRecorder, boolean success) {
        if (mDelegate != null) {
            mDelegate.audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder.this, success);
        }
    }

    public interface Delegate {
        HashMap<String, Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder recorder);

        void audioRecorderDidStartRecordingSuccessfully(BKAudioRecorder recorder, boolean startRecording);
        void audioRecorderDidFailForReason(BKAudioRecorder recorder, String reason, String message);
        void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean finishRecording);
    }

    private Delegate mDelegate;

    private Uri mURL;
    private BKMediaTime mRecordingTime;
    private Timer mEndTimer;
    /**
     * True only between pause and the next record or stop; stop needs it because a paused recorder
     * reports isRecording false.
     */
    private boolean mPaused;

    private AVAudioRecorder mAudioRecorder;

    public BKAudioRecorder() {
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public Uri getURL() {
        return mURL;
    }

    public long getCurrentTime() {
        return mAudioRecorder != null ? mAudioRecorder.getCurrentTime() : 0;
    }

    public boolean isPrepared() {
        return mAudioRecorder != null ? mAudioRecorder.isPrepared() : false;
    }

    public boolean isRecording() {
        return mAudioRecorder != null ? mAudioRecorder.isRecording() : false;
    }

    public boolean isPaused() {
        // True whenever a recorder exists and is not recording, which also covers a recorder that
        // is only prepared or already finished.
        return mAudioRecorder != null ? !mAudioRecorder.isRecording() : false;
    }

    public boolean isFinished() {
        return mAudioRecorder != null ? mAudioRecorder.isFinished() : false;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * A non-null map from the delegate wins. Otherwise a new default map is built with a 96000
     * encoding bit rate and a 44100 sampling rate.
     */
    public HashMap<String, Integer> getRecordSettings() {
        if (mDelegate != null) {
            HashMap<String, Integer> settings = mDelegate.getRecordSettingsForAudioRecorder(this);
            if (settings != null) return settings;
        }
        return new HashMap<String, Integer>() { {
                put(AVAudioSettings.AVAudioSourceKey, 1);
                put(AVAudioSettings.AVOutputFormatKey, 2);
                put(AVAudioSettings.AVAudioEncoderKey, 3);
                put(AVAudioSettings.AVEncodingBitRateKey, 96000);
                put(AVAudioSettings.AVSamplingRateKey, 44100);
        } };
    }

    public void prepareWithURL(Uri url, BKMediaTime recordingTime) {
        // Any running or paused recording is finalized before the recorder is replaced.
        stop();

        if (AVAudioRecorder.checkRecordPermission() == false) {
            // The permission request is asynchronous, so the recorder, URL and time are set only
            // inside the callback. On denial these keep their previous values, and the delegate
            // gets a failure naming the permission with the message "deny".
            AVAudioRecorder.requestRecordPermission(new RunBlock() { public void run(Object value) {
                boolean granted = (boolean) value;
                if (granted == true) {
                    if (mAudioRecorder != null) {
                        mAudioRecorder.release();
                    }
                    mAudioRecorder = new AVAudioRecorder(url, getRecordSettings());
                    mAudioRecorder.setDelegate(BKAudioRecorder.this);

                    mURL = url;
                    mRecordingTime = recordingTime;
                    mAudioRecorder.prepareToRecord();
                }
                else{
                    if (mDelegate != null) {
                        mDelegate.audioRecorderDidFailForReason(BKAudioRecorder.this, Manifest.permission.RECORD_AUDIO, "deny");
                    }
                }
            } });
        }
        else {
            if (mAudioRecorder != null) {
                mAudioRecorder.release();
            }
            mAudioRecorder = new AVAudioRecorder(url, getRecordSettings());
            mAudioRecorder.setDelegate(this);

            mURL = url;
            mRecordingTime = recordingTime;
            mAudioRecorder.prepareToRecord();
        }
    }

    public void record() {
        if (AVAudioRecorder.checkRecordPermission() == false) {
            if (mDelegate != null) {
                mDelegate.audioRecorderDidFailForReason(this, Manifest.permission.RECORD_AUDIO, "deny");
            }
            return;
        }

        // Needs a prior prepareWithURL or recordWithURL so that the recorder and recording time
        // exist; an unprepared recorder is reported as a failure instead of being started.
        if (mAudioRecorder.isPrepared()) {
            mAudioRecorder.record();
            mPaused = false;

            // The end check runs only for a positive end time; 0 means record until stopped.
            if (mRecordingTime.getEndTime() > 0) {
                startEndTimer();
            }

            if (mDelegate != null) {
                mDelegate.audioRecorderDidStartRecordingSuccessfully(this, true);
            }
        }
        else {
            if (mDelegate != null) {
                mDelegate.audioRecorderDidFailForReason(this, "prepareToRecord", "No valid output file");
            }
        }
    }

    public void pause() {
        if (mAudioRecorder != null && mAudioRecorder.isRecording()) {
            mAudioRecorder.pause();
            // Setting the flag lets stop finalize the recording even though isRecording is now
            // false.
            mPaused = true;

            if (mRecordingTime.getEndTime() > 0) {
                stopEndTimer();
            }
        }
    }

    public void stop() {
        // Acts while recording or paused, so a paused recording is finalized too.
        if (mAudioRecorder != null && (mAudioRecorder.isRecording() || mPaused)) {
            mAudioRecorder.stop();
            mAudioRecorder.reset();
            mPaused = false;

            // Same positive-end-time test as record, so the timer is stopped only when record
            // could have started it.
            if (mRecordingTime.getEndTime() > 0) {
                stopEndTimer();
            }
        }
    }

    public void recordWithURL(Uri url, BKMediaTime recordingTime) {
        // The old recorder is stopped if running or paused, then released and dropped, so the
        // getters report 0 or false until the new one is created.
        stop();
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
        }
        mAudioRecorder = null;

        if (AVAudioRecorder.checkRecordPermission() == false) {
            AVAudioRecorder.requestRecordPermission(new RunBlock() { public void run(Object value) {
                boolean granted = (boolean) value;
                if (granted == true) {
                    mAudioRecorder = new AVAudioRecorder(url, getRecordSettings());
                    mAudioRecorder.setDelegate(BKAudioRecorder.this);

                    mURL = url;
                    mRecordingTime = recordingTime;
                    mAudioRecorder.prepareToRecord();
                    // record runs straight after prepareToRecord, so it relies on the recorder
                    // reporting isPrepared at this point; otherwise record reports the
                    // "prepareToRecord" failure.
                    record();
                }
                else{
                    if (mDelegate != null) {
                        mDelegate.audioRecorderDidFailForReason(BKAudioRecorder.this, Manifest.permission.RECORD_AUDIO, "deny");
                    }
                }
            } });
        }
        else {
            mAudioRecorder = new AVAudioRecorder(url, getRecordSettings());
            mAudioRecorder.setDelegate(this);

            mURL = url;
            mRecordingTime = recordingTime;
            mAudioRecorder.prepareToRecord();
            record();
        }
    }

    public void release() {
        // The timer is cancelled before the recorder is released, so no later tick reads the
        // released recorder.
        if (mEndTimer != null) {
            stopEndTimer();
        }

        if (mAudioRecorder != null) {
            mAudioRecorder.release();
        }
    }

    public void handleEndTimer() {
        // Checks only while actually recording, so a paused recording is never stopped here; e.g.
        // end 30000 stops once getCurrentTime reaches 30001 or more.
        if (isRecording() && mRecordingTime.getEndTime() < mAudioRecorder.getCurrentTime()) {
            stop();
        }
    }

    public void startEndTimer() {
        // Ticks are handled on the main looper; the null check drops any tick that arrives after
        // stopEndTimer cleared the field.
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
    }

    public void stopEndTimer() {
        // Does nothing when no timer exists, so pause and stop can call it without checking first.
        if (mEndTimer != null) {
            mEndTimer.cancel();
            mEndTimer = null;
        }
    }

}
