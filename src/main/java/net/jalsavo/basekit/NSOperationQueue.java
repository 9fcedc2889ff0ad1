package net.jalsavo.basekit;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs added operations on background threads, in the order they were added. Without a limit
 * every waiting operation gets a thread; setMaxConcurrentOperationCount caps the threads, and
 * single-operation mode runs one operation at a time. Idle threads end after 10 seconds.
 */
public class NSOperationQueue {

    private static final int DefaultMaxConcurrentOperationCount = 64;

    private final ThreadPoolExecutor mExecutor;

    public NSOperationQueue() {
        mExecutor = new ThreadPoolExecutor(DefaultMaxConcurrentOperationCount, DefaultMaxConcurrentOperationCount,
                10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void addOperation(Runnable operation) {
        mExecutor.execute(operation);
    }

    public void setMaxConcurrentOperationCount(int count) {
        // The core size is the limit, since with an unbounded backlog the pool never grows past it.
        if (count < mExecutor.getCorePoolSize()) {
            mExecutor.setCorePoolSize(count);
            mExecutor.setMaximumPoolSize(count);
        } else {
            mExecutor.setMaximumPoolSize(count);
            mExecutor.setCorePoolSize(count);
        }
    }

    public void setSingleOperationMode(boolean singleOperationMode) {
        setMaxConcurrentOperationCount(singleOperationMode ? 1 : DefaultMaxConcurrentOperationCount);
    }
}
