/*
 * Writes to an OutputStream asynchronously. Each write copies the caller's bytes and queues a task
 * on an NSOperationQueue set to single-operation mode, and close is queued the same way. Write and
 * close errors are swallowed, and getStreamError reports 0 whatever happens. The delegate and run
 * loop are only stored.
 */
package net.jalsavo.basekit;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class CFWriteStream implements NSOutputStream {
    private OutputStream mStream;
    private NSStream.Delegate mDelegate;
    private NSRunLoop mRunLoop;
    private NSOperationQueue mOperationQueue;

    public CFWriteStream(OutputStream stream) {
        super();
        mStream = stream;
        mOperationQueue = new NSOperationQueue();
        // Writes and close all pass through this one queue.
        mOperationQueue.setSingleOperationMode(true);
    }

    @Override
    public void close() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mStream.close();
                }
                catch (IOException e) {

                }
            }
        };
        // Close is queued like a write instead of running at once.
        mOperationQueue.addOperation(runnable);
    }

    @Override
    public NSStream.Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public int getStreamError() {
        // Always 0; IOExceptions from queued writes never reach this value.
        return 0;
    }

    @Override
    public void open() {

    }

    @Override
    public void removeFromRunLoop(NSRunLoop runLoop) {
        synchronized (this) {
            mRunLoop = null;
        }
    }

    @Override
    public void scheduleInRunLoop(NSRunLoop runLoop) {
        synchronized (this) {
            // The run loop is stored under the lock but is not used for writing.
            mRunLoop = runLoop;
        }
    }

    @Override
    public void setDelegate(NSStream.Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void write(final byte[] buffer, final int maxLength) {
        // Copied so the caller may reuse the buffer once write returns; copyOf pads with zeros if
        // maxLength exceeds the buffer length.
        final byte[] data = Arrays.copyOf(buffer, maxLength);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mStream.write(data, 0, maxLength);
                } catch (IOException e) {

                }
            }
        };
        mOperationQueue.addOperation(runnable);
    }
}
