/*
 * Holds a job's name, context object and dispatch delay, and passes cancel and finish back to the
 * queue it was made for. When that queue is null, both calls do nothing.
 */
package net.jalsavo.basekit;

public class BKJob {
	
	private BKJobQueue mQueue;
	private Object mContext;
	private String mName;
	private long mDispatchDelay;
	
	public BKJob(BKJobQueue queue) {
		mQueue = queue;
	}
	
	public void cancel() {
		if (mQueue!=null) {
			mQueue.cancelJob(this);
		}
	}
	
	public void finish() {
		if (mQueue!=null) {
			mQueue.finishJob(this);
		}
	}
	
	public Object getContext() {
		return mContext;
	}
	
	public long getDispatchDelay() {
		return mDispatchDelay;
	}
	
	public String getName() {
		return mName;
	}
	
	public BKJobQueue getQueue() {
		return mQueue;
	}
	
	public void setContext(Object context) {
		mContext = context;
	}
	
	public void setDispatchDelay(long delay) {
		mDispatchDelay = delay;
	}
	
	public void setName(String name) {
		mName = name;
	}
}
