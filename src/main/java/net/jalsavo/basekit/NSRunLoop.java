package net.jalsavo.basekit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread's run loop: the place where posted work (connection and stream callbacks) runs, one
 * item at a time in the order posted. On a thread with an Android Looper (the main thread, a
 * HandlerThread) the work goes to that Looper. On any other thread (the operation queues) it waits
 * until the thread calls run(), which serves it until stop() is called. A stopped loop can be run
 * again later by the same thread, for example by the next operation of a pooled queue thread.
 */
public class NSRunLoop {

    private static final ThreadLocal<NSRunLoop> sCurrentRunLoop = new ThreadLocal<>();

    private final Handler mHandler;
    private final LinkedBlockingQueue<Runnable> mQueue;
    private volatile boolean mStopped;

    private NSRunLoop(Looper looper) {
        mHandler = (looper != null) ? new Handler(looper) : null;
        mQueue = new LinkedBlockingQueue<>();
    }

    public static NSRunLoop getCurrentRunLoop() {
        NSRunLoop runLoop = sCurrentRunLoop.get();
        if (runLoop == null) {
            runLoop = new NSRunLoop(Looper.myLooper());
            sCurrentRunLoop.set(runLoop);
        }
        return runLoop;
    }

    /**
     * Serves the current thread's run loop until stop() is called, then drops the work still
     * waiting, which belongs to what was stopped. On a Looper thread this returns at once, since
     * the Looper already serves the work.
     */
    public static void run() {
        NSRunLoop runLoop = getCurrentRunLoop();
        if (runLoop.mHandler != null) {
            return;
        }
        try {
            while (!runLoop.mStopped) {
                Runnable runnable = runLoop.mQueue.take();
                if (!runLoop.mStopped) {
                    runnable.run();
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        runLoop.mQueue.clear();
        runLoop.mStopped = false;
    }

    /**
     * Ends run(); work already running finishes first. May be called from any thread.
     */
    public void stop() {
        if (mHandler == null) {
            mStopped = true;
            mQueue.add(new Runnable() {
                @Override
                public void run() {
                    // Only wakes the loop.
                }
            });
        }
    }

    /**
     * True from stop() until run() has returned; always false on a Looper thread.
     */
    boolean isStopped() {
        return mStopped;
    }

    public void post(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        } else {
            mQueue.add(runnable);
        }
    }
}
