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
    		// An interruption ends the wait, so await can return without a broadcast; the interrupt flag is kept.
    		mCondition.await();
    	} catch (InterruptedException e) {
    		Thread.currentThread().interrupt();
    	}
    }

    public void broadcast() {
        mCondition.signalAll();
    }
}
