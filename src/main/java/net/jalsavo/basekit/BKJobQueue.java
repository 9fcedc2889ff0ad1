/*
 * Runs jobs one at a time in the order they are added. Only the head of mJobs is dispatched: after
 * a delay it is offered to each handler in turn until one returns true, and it stays at the head
 * until finishJob removes it and dispatches the next.
 */
package net.jalsavo.basekit;

import android.util.Log;

import java.util.ArrayList;

public class BKJobQueue {
    private static BKJobQueue sDefaultQueue;
    private ArrayList<BKJob> mJobs;
    private ArrayList<BKJobHandler> mHandlers;
    /**
     * Set while handlers hold the head, from __dispatch__ until finishJob; while it is set, the
     * head can't be cancelled.
     */
    private boolean mWaiting;

    public BKJobQueue() {
        mJobs = new ArrayList<>();
        mHandlers = new ArrayList<>();
    }

    public static BKJobQueue getDefaultQueue() {
        if (sDefaultQueue == null) {
            sDefaultQueue = new BKJobQueue();
        }
        return sDefaultQueue;
    }

    public void addJobHandler(BKJobHandler handler) {
        // indexOf uses equals, so a handler already present is not added twice; handlers are asked
        // in the order they were added.
        int index = this.mHandlers.indexOf(handler);
        if (index == -1) {
            this.mHandlers.add(handler);
        }
    }

    public void removeJobHandler(BKJobHandler handler) {
        this.mHandlers.remove(handler);
    }

    public void addJob(BKJob job) {
        this.mJobs.add(job);
        Log.d("BKJobQueue", String.format("BKJob \"%s\" added", job.getName()));
        // A size of one means the queue was idle, so dispatch starts here; otherwise the current
        // head's finish or cancel dispatches the next job.
        if (this.mJobs.size() == 1) {
            dispatchJob();
        }
    }

    public void addJobNamed(String name) {
        addJobNamed(name, null);
    }

    public void addJobNamed(String name, Object context) {
        addJobNamed(name, context, 0);
    }

    public void addJobNamed(String name, Object context, long dispatchDelay) {
        BKJob job = new BKJob(this);
        job.setName(name);
        job.setContext(context);
        job.setDispatchDelay(dispatchDelay);
        addJob(job);
    }

    public boolean cancelJob(BKJob job) {
        int index = mJobs.indexOf(job);
        if (index != -1) {
            if (index == 0) {
                // Once handlers have the head it can't be taken back; a head still in its delay is
                // dropped, and its pending runnable later skips it.
                if (mWaiting) {
                    return false;
                }
                Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
                mJobs.remove(0);
                if (mJobs.size() > 0) {
                    dispatchJob();
                }
            } else {
                Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
                mJobs.remove(index);
            }
            return true;
        }
        return false;
    }

    /**
     * The job is matched by identity. Only the head, and only after handlers received it, can
     * finish; a job still in its delay gives false.
     */
    public boolean finishJob(BKJob job) {
        if (mWaiting && mJobs.size() > 0) {
            if (mJobs.get(0) == job) {
                Log.d("BKJobQueue", String.format("BKJob \"%s\" removed", job.getName()));
                mJobs.remove(0);
                if (mJobs.size() == 0) {
                    Log.d("BKJobQueue", "BKJobQueue empty");
                }
                mWaiting = false;
                if (mJobs.size() > 0) {
                    dispatchJob();
                }
                return true;
            }
        }
        return false;
    }

    private void dispatchJob() {
        final BKJob job = this.mJobs.get(0);
        // The wait is never under 100 ms: a delay of 0 waits 100, and a delay of 250 waits 250.
        BaseKit.performBlockAfterDelay(Math.max(job.getDispatchDelay(), 100), new Runnable() {
            @Override
            public void run() {
                // Skip if this job was canceled during its delay or is already handed to handlers.
                if (!mWaiting && mJobs.size() > 0 && mJobs.get(0) == job) {
                    __dispatch__();
                }
            }
        });
    }

    private void __dispatch__() {
        mWaiting = true;
        BKJob job = mJobs.get(0);
        for (BKJobHandler handler : mHandlers) {
            if (handler.handleJob(job)) {
                return;
            }
        }
        Log.d("BKJobQueue", String.format("No handler found for job (\"%s\")", job.getName()));
        // if no handler is present, the job should be completed immediately.
        job.finish();
    }
}
