/*
 * Turns a blocking InputStream from openStream into delegate events. open starts a background
 * thread that opens the stream, reads it in chunks of up to 32 KB, and posts open,
 * bytes-available, end and error events to every scheduled run loop. That thread and read hand off
 * through one lock and condition: after announcing bytes, the thread waits until read or close
 * signals, then announces again while bytes remain and fetches a new chunk only once the current
 * one is drained. Run loops can be added or removed only before open; if none were added, the run
 * loop current at open is used.
 */
package net.jalsavo.basekit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ReadStream implements NSInputStream {

    protected NSStream.Delegate mDelegate;
    private ArrayList<NSRunLoop> mRunLoops;
    private InputStream mInputStream;
    /**
     * Unread remainder of the latest chunk; replaced only after it has been fully consumed.
     */
    private ByteArrayInputStream mByteStream;
    /**
     * Reused for every chunk and viewed directly by mByteStream, so it is refilled only after that
     * view is empty and while the lock is held.
     */
    private byte[] mBuffer;
    private ReentrantLock mThreadLock;
    private Condition mCondition;
    private boolean mStarted;
    /**
     * Guarded by this object's monitor; once set, the loop stops and queued events are dropped.
     */
    private boolean mClosed;

    private void didRequestToHandleEvent(final NSStream.Event event) {
        for (NSRunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override public void run() {
                    // Checked when the event runs rather than when it is posted, so events queued
                    // before close never reach the delegate.
                    if (!isClosed()) {
                        mDelegate.streamHandleEvent(ReadStream.this, event);
                    }
                }});
        }
    }

    private boolean isClosed() {
        synchronized (this) {
            return mClosed;
        }
    }

    private void main() {
        try {
            mInputStream = openStream();

            if (mInputStream == null) {
                didRequestToHandleEvent(NSStream.Event.ErrorOccurred);
                return;
            }
            didRequestToHandleEvent(NSStream.Event.OpenCompleted);

            while (!isClosed()) {
                mThreadLock.lock();

                // Example: read takes 10 bytes of a 32768-byte chunk, so 32758 remain; the loop
                // skips the read and announces bytes again.
                if (mByteStream == null || mByteStream.available() == 0) {
                    int readBytes = mInputStream.read(mBuffer);
                    if (readBytes < 0) {
                        // EOF
                        didRequestToHandleEvent(NSStream.Event.EndEncountered);
                        mThreadLock.unlock();
                        break;
                    }
                    mByteStream = new ByteArrayInputStream(mBuffer, 0, readBytes);
                }

                didRequestToHandleEvent(NSStream.Event.HasBytesAvailable);

                try {
                    // Releases the lock while waiting so read can consume bytes; an interrupt is
                    // treated like a signal.
                    mCondition.await();
                } catch (InterruptedException e) {
                }

                mThreadLock.unlock();
            }
            mInputStream.close();
        }
        catch (IOException e) {
            // The error can come from the read inside the loop, while this thread still holds the
            // lock.
            if (mThreadLock.isLocked()) {
                mThreadLock.unlock();
            }
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
            } catch (IOException ignored) {
            }
            didRequestToHandleEvent(NSStream.Event.ErrorOccurred);
        }
    }

    /**
     * Runs with this object's monitor held, from open.
     */
    private void startInBackground() {
        if (mRunLoops.isEmpty()) {
            mRunLoops.add(NSRunLoop.getCurrentRunLoop());
        }

        mStarted = true;

        BaseKit.performBlockInBackground(new Runnable() {
            @Override public void run() {
            main();
        }});
    }

    public ReadStream() {
        mRunLoops = new ArrayList<NSRunLoop>();
        mBuffer = new byte[32 * 1024];
        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();
    }

    @Override public void close() {
        mThreadLock.lock();
        synchronized (this) {
            mClosed = true;
        }
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override public NSStream.Delegate getDelegate() {
        return mDelegate;
    }

    @Override public int getStreamError() {
        return 0;
    }

    /**
     * Calls after the first do nothing.
     */
    @Override public void open() {
        synchronized (this) {
            if (!mStarted) {
                startInBackground();
            }
        }
    }

    @Override public void scheduleInRunLoop(NSRunLoop runLoop) {
        synchronized (this) {
            if (!mStarted) {
                if (!mRunLoops.contains(runLoop)) {
                    mRunLoops.add(runLoop);
                }
            }
        }
    }

    public InputStream openStream() {
        // to be overridden
        return null;
    }

    /**
     * Requires a current chunk, which exists once HasBytesAvailable has been posted. Returns up to
     * length bytes from that chunk, or -1 once it is empty, and wakes the background thread to
     * refill or announce again.
     */
    @Override public int read(byte[] buffer, int length) {
        mThreadLock.lock();
        int readBytes = mByteStream.read(buffer, 0, length);
        mCondition.signalAll();
        mThreadLock.unlock();
        return readBytes;
    }

    @Override public void removeFromRunLoop(NSRunLoop runLoop) {
        synchronized (this) {
            if (!mStarted) {
                if (mRunLoops.contains(runLoop)) {
                    mRunLoops.remove(runLoop);
                }
            }
        }
    }

    @Override public void setDelegate(NSStream.Delegate delegate) {
        mDelegate = delegate;
    }
}
