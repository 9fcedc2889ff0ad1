/*
 * Records mono 16-bit PCM from the microphone on a background thread and turns it into a WAV file.
 * prepareToRecord, or record when no thread exists yet, sizes the buffer and starts a
 * RecordThread. The thread appends raw samples to a sibling ".tmp" file. pause and record only
 * flip the thread's paused flag. stop asks the thread to end. The thread then closes the recorder,
 * copies the temp data behind a WAV header into the target path, stores a result code in mError
 * and, if a Handler is set, posts a finish message. Elapsed time counts only unpaused stretches.
 */
package net.jalsavo.basekit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class WAVAudioRecorder {
    /**
     * Bits per sample. With one channel the byte rate is sampleRate * 16 / 8, so 8000 Hz gives
     * 16000 bytes per second.
     */
    private static final int RECORDER_BPP = 16;

    private Handler mHandler;
    private RecordThread mRecordThread;

    private String mFilePath;
    /**
     * Raw PCM goes here while recording. Only saveWaveFile writes mFilePath.
     */
    private String mTempPath;

    private int mSampleRate;
    /**
     * Minimum size reported by AudioRecord. The read buffer uses this size, while the AudioRecord
     * itself is given twice it.
     */
    private int mBufferSize;
    /**
     * One of the ERROR_* codes. Each run resets it, and onFinished sets it at the end.
     */
    private int mError;

    /**
     * Milliseconds of unpaused recording. The record thread updates it and getCurrentTime reads
     * it.
     */
    private long mCurrentTime;
    private Date mLastRecordDate;

    public WAVAudioRecorder(String path) {
        mFilePath = path;
        mTempPath = path + ".tmp";
        mSampleRate = 8000;
        mError = ERROR_NO_ERROR;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public int getError() {
        return mError;
    }

    public boolean isPaused() {
        if (mRecordThread != null && mRecordThread.isPaused())
            return true;
        return false;
    }

    public boolean isRecording() {
        if (mRecordThread != null && !mRecordThread.isPaused())
            return true;
        return false;
    }

    public void pause() {
        if (mRecordThread != null)
            mRecordThread.setPaused(true);
    }

    /**
     * getMinBufferSize returns a negative code when the rate and format are not supported, and
     * then no thread is started. A started thread begins paused, so audio is read but dropped
     * until record() clears the flag.
     */
    public boolean prepareToRecord() {
        int minBufferSize = AudioRecord.getMinBufferSize(
            mSampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );

        mBufferSize = minBufferSize;

        if (minBufferSize < 0)
            return false;

        mRecordThread = new RecordThread();
        mRecordThread.start();
        return true;
    }

    /**
     * After stop() the field is null, so this starts a new thread. That thread truncates the same
     * temp file and restarts the elapsed time from zero.
     */
    public boolean record() {
        if (mRecordThread == null) {
            if (!prepareToRecord())
                return false;
        }

        mRecordThread.setPaused(false);
        return true;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Returns at once. The thread finishes the loop, writes the WAV file and reports through
     * onFinished later. Clearing the field makes isRecording and isPaused report false right away.
     */
    public void stop() {
        if (mRecordThread != null)
            mRecordThread.requestToStop();
        mRecordThread = null;
    }

    public class RecordThread extends Thread {
        private volatile boolean mRequestToStop = false;
        /**
         * True until record() runs. The run loop checks it on each read.
         */
        private volatile boolean mPaused = true;

        /**
         * Builds a 44-byte header. Each multi-byte field is written low byte first by shifting and
         * masking. length is the PCM byte count, and the caller passes totalLength as that count
         * plus 36.
         */
        private byte[] getWaveFileHeader(long length, long totalLength, long sampleRate, int channels, long byteRate) {
            return new byte[]{
                82, 73, 70, 70,
                (byte) (totalLength & 0xff),
                (byte) ((totalLength >> 8) & 0xff),
                (byte) ((totalLength >> 16) & 0xff),
                (byte) ((totalLength >> 24) & 0xff),
                87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0,
                (byte) channels, 0,
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                2, 0, 16, 0, 100, 97, 116, 97,
                (byte) (length & 0xff),
                (byte) ((length >> 8) & 0xff),
                (byte) ((length >> 16) & 0xff),
                (byte) ((length >> 24) & 0xff)
            };
        }

        /**
         * Runs on the record thread. The Handler delivers the message on its own looper, and the
         * receiver can read the exact code through getError.
         */
        private void onFinished(int error) {
            mError = error;

            if (mHandler != null) {
                mHandler.sendEmptyMessage(mError == ERROR_NO_ERROR ? MSG_FINISH_SUCCESS : MSG_FINISH_FAIL);
            }
        }

        /**
         * Writes the header, then copies the temp file in chunks of mBufferSize bytes until read
         * returns -1. Any exception makes it return false, and the temp file is left in place.
         */
        private boolean saveWaveFile(String srcPath, String destPath) {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(srcPath);
                outputStream = new FileOutputStream(destPath);
                long totalLength = inputStream.getChannel().size();
                // For the fixed 8000 Hz rate: 8000 * 16 * 1 / 8 = 16000.
                long byteRate = mSampleRate * RECORDER_BPP * 1 / 8;
                byte[] waveFileHeader = getWaveFileHeader(totalLength, 36 + totalLength, mSampleRate, 1, byteRate);
                int readBytes;
                byte[] buffer = new byte[mBufferSize];

                outputStream.write(waveFileHeader);

                while (true) {
                    readBytes = inputStream.read(buffer);

                    if (readBytes == -1)
                        break;

                    outputStream.write(buffer, 0, readBytes);
                }

                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }

            return true;
        }

        private void closeQuietly(Closeable c) {
            if (c == null)
                return;
            try {
                c.close();
            } catch (IOException e) {
            }
        }

        public boolean isPaused() {
            return mPaused;
        }

        public void requestToStop() {
            mRequestToStop = true;
        }

        @Override
        public void run() {
            int read;
            byte[] buffer;
            FileOutputStream os;

            // Raises this thread's priority for audio capture, so reads keep up with the
            // microphone.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                mSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                mBufferSize * 2
            );

            buffer = new byte[mBufferSize];

            mCurrentTime = 0;
            mLastRecordDate = new Date();
            // Clears any code left from an earlier run, so getError reflects only this one.
            mError = ERROR_NO_ERROR;

            try {
                // Each failure path below releases the AudioRecord and closes what is open before
                // reporting, and the thread then ends.
                os = new FileOutputStream(new File(mTempPath));
            } catch (FileNotFoundException e) {
                audioRecord.release();
                onFinished(ERROR_CREATE_FILE);
                return;
            }

            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                audioRecord.release();
                closeQuietly(os);
                onFinished(ERROR_RECORD_START);
                return;
            }

            // Reads go on while paused, but their data is dropped, so resuming writes live audio
            // and not a backlog.
            while (!mRequestToStop) {
                read = audioRecord.read(buffer, 0, buffer.length);

                if (!mPaused) {
                    // Adds the wall-clock gap since the previous read. Two unpaused reads 128 ms
                    // apart add 128. The paused branch resets the reference time, so time spent
                    // paused is never counted.
                    mCurrentTime += (new Date().getTime() - mLastRecordDate.getTime());
                    mLastRecordDate = new Date();

                    try {
                        // A read that returns zero or a negative error code writes nothing, but
                        // the loop continues.
                        if (read > 0)
                            os.write(buffer, 0, read);
                    } catch (IOException e) {
                        audioRecord.release();
                        closeQuietly(os);
                        onFinished(ERROR_WRITE_FILE);
                        return;
                    }
                } else {
                    mLastRecordDate = new Date();
                }
            }

            try {
                // A failure to release or close ends the run before conversion, so no WAV file is
                // written.
                audioRecord.release();
                os.close();
            } catch (Exception e) {
                onFinished(ERROR_WRITE_FILE);
                return;
            }

            if (!saveWaveFile(mTempPath, mFilePath)) {
                onFinished(ERROR_WRITE_FILE);
                return;
            }

            onFinished(ERROR_NO_ERROR);
        }

        public void setPaused(boolean paused) {
            mPaused = paused;
        }
    }

    /**
     * Values kept in mError and returned by getError. The MSG_* values are the message codes
     * posted to the Handler.
     */
    public static final int ERROR_NO_ERROR   = 0;
    public static final int ERROR_CREATE_FILE = 1;
    public static final int ERROR_RECORD_START   = 2;
    public static final int ERROR_WRITE_FILE = 3;

    public static final int MSG_FINISH_SUCCESS = 1;
    public static final int MSG_FINISH_FAIL    = 2;
}
