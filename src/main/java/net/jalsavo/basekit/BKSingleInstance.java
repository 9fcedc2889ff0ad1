/*
 * Counts references under a lock: lockRef adds one, and unlockRef removes one and calls the
 * overridable didRelease hook, outside the lock, when the count reaches zero.
 */
package net.jalsavo.basekit;

import java.util.concurrent.locks.ReentrantLock;

public class BKSingleInstance {
    private int mRefCount;
    private ReentrantLock mThreadLock = new ReentrantLock();

    public void didRelease() {
    }

    public void lockRef() {
        mThreadLock.lock();
        mRefCount++;
        mThreadLock.unlock();
    }

    public void unlockRef() {
        mThreadLock.lock();
        int count = --mRefCount;
        mThreadLock.unlock();

        if (count == 0) {
            didRelease();
        }
    }
}
