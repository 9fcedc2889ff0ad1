/*
 * Wraps MediaRecorder with a prepare, record, pause and stop life cycle, tracks elapsed recording
 * time itself and reports the end of a recording to a delegate. The constructor applies settings,
 * and prepareToRecord must succeed before record does anything. pause and stop fold the running
 * interval into the stored time. Exceptions from MediaRecorder are printed and swallowed, while
 * stop and onError report the outcome to the delegate through didFinishRecording.
 */
package net.jalsavo.basekit;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;

import java.util.Date;
import java.util.HashMap;

public class AVAudioRecorder extends MediaRecorder implements MediaRecorder.OnErrorListener {
    public interface Delegate {
        void audioRecorderDidFailForReason(AVAudioRecorder recorder, String message, String detailedMessage);
        void audioRecorderDidFinishRecordingSuccessfully(AVAudioRecorder recorder, boolean flag);
    }
    
    /**
     * mPrepared gates record and isFinished; mLastRecordDate is non-null only while recording and
     * marks the start of the current running interval.
     */
    private boolean mPrepared;
    private boolean mPaused;
    private boolean mRecording;
    private boolean mFinished;
    private long mCurrentTime;
    private Date mLastRecordDate;
    private Delegate mDelegate;

    public AVAudioRecorder(Uri fileURL, HashMap<String, Integer> settings) {
        // Settings are applied in the order MediaRecorder requires: source, then output format,
        // then encoder and its rates, with the output file last. The first exception skips every
        // later step, so a bad entry leaves the rest, including the output path, unset.
        try {
            if (settings.containsKey(AVAudioSettings.AVAudioSourceKey)) {
                setAudioSource(settings.get(AVAudioSettings.AVAudioSourceKey).intValue());
            }
            if (settings.containsKey(AVAudioSettings.AVOutputFormatKey)) {
                setOutputFormat(settings.get(AVAudioSettings.AVOutputFormatKey).intValue());
            }
            if (settings.containsKey(AVAudioSettings.AVAudioEncoderKey)) {
                setAudioEncoder(settings.get(AVAudioSettings.AVAudioEncoderKey).intValue());
            }
            if (settings.containsKey(AVAudioSettings.AVEncodingBitRateKey)) {
                setAudioEncodingBitRate(settings.get(AVAudioSettings.AVEncodingBitRateKey).intValue());
            }
            if (settings.containsKey(AVAudioSettings.AVSamplingRateKey)) {
                setAudioSamplingRate(settings.get(AVAudioSettings.AVSamplingRateKey).intValue());
            }
            setOutputFile(fileURL.getPath());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean checkRecordPermission() {
        return BaseKit.checkPermission("android.permission.RECORD_AUDIO");
    }

    private void didFinishRecording(boolean flag) {
        if (mDelegate != null) {
            mDelegate.audioRecorderDidFinishRecordingSuccessfully(this, flag);
        }
    }

    public long getCurrentTime() {
        if (mLastRecordDate != null) {
            // Adds the running interval to the stored total; with 5000 ms stored and recording
            // resumed 2000 ms ago it returns 7000, in milliseconds from Date.getTime.
            long interval = new Date().getTime() - mLastRecordDate.getTime();
            return mCurrentTime + interval;
        }
        return mCurrentTime;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean isFinished() {
        if (!mPrepared) {
            return false;
        }
        return mFinished;
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public boolean isRecording() {
        return mRecording;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        didFinishRecording(false);
    }

    @Override
    public void pause() {
        try {
            super.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returning here leaves the time and flags as they were when MediaRecorder refuses to
            // pause.
            return;
        }
        if (mLastRecordDate != null) {
            long interval = new Date().getTime() - mLastRecordDate.getTime();
            mCurrentTime += interval;
        }
        mLastRecordDate = null;
        mRecording = false;
        mPaused = true;
    }

    public void prepareToRecord() {
        try {
            prepare();
            // The time and flags are reset only after prepare succeeds, so a failed prepare leaves
            // mPrepared false and record a no-op.
            mCurrentTime = 0;
            mPrepared = true;
            mFinished = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void requestRecordPermission(final RunBlock handler) {
        if (!checkRecordPermission()) {
            RunBlock permissionHandler = new RunBlock() {
                @Override
                public void run(Object result) {
                    String[] permissions = (String[])result;
                    // Any entry in the returned array counts as a grant, so the handler gets true
                    // for a non-empty array and false for an empty one; when the permission is
                    // already held it gets true at once.
                    int grantedCount = permissions.length;
                    handler.run(grantedCount > 0);
                }
            };
            BaseKit.requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, permissionHandler);
        }
        else {
            handler.run(true);
        }
    }

    public void record() {
        if (mPrepared) {
            if (mPaused) {
                // MediaRecorder.resume exists only from Android N, so older versions call start
                // again to continue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resume();
                } else {
                    try {
                        start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                mPaused = false;
            }
            else {
                try {
                    start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            mLastRecordDate = new Date();
            mRecording = true;
            mFinished = false;
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
        // The error listener is registered here, so onError reaches the delegate only after
        // setDelegate has been called.
        setOnErrorListener(this);
    }

    @Override
    public void stop() {
        boolean stopped = false;
        try {
            super.stop();
            stopped = true;
        } catch (Exception ex) {
            ex.printStackTrace();               
        }
        final boolean flag = stopped;
        // The delegate callback goes through BaseKit.performBlockAfterDelay with a delay of 10
        // rather than being called directly, and it gets false when super.stop threw.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                didFinishRecording(flag);
            }
        });
        // getCurrentTime must run before mLastRecordDate is cleared, or the last running interval
        // would be lost from the total.
        mCurrentTime = getCurrentTime();
        mLastRecordDate = null;
        mRecording = false;
        mFinished = true;
    }
}
