package net.jalsavo.basekit;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The object is its own lock, so await and broadcast must be called while holding it.
 */
public class NSCondition extends ReentrantLock {
    private Condition mCondition;
    
    public NSCondition() {
        super();
        mCondition = this.newCondition();
    }
    
    public void await() {
    	try {
    		// An interruption is swallowed, so await can return without a broadcast.
    		mCondition.await();
    	} catch (InterruptedException e) {
    	}
    }

    public void broadcast() {
        mCondition.signalAll();
    }
}
