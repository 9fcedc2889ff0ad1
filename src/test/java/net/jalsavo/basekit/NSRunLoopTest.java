/*
 * Checks NSRunLoop on three kinds of thread: a plain thread that blocks in run() until stop(), an
 * NSOperationQueue thread reused for two operations, and the Robolectric main thread, whose Looper
 * already serves posted work. Work is posted with post() and recorded in a synchronized list. In
 * the first test, each entry is marked when it ran off the loop thread. A latch makes sure the
 * loop thread has fetched its run loop before the test posts anything.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The run loop an operation thread blocks in while its connection or stream callbacks arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class NSRunLoopTest {

    @Test
    public void postedWorkRunsInOrderOnTheLoopThreadUntilStopped() throws Exception {
        // The list is synchronized because the loop thread writes to it and the test thread reads
        // it at the end.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final AtomicReference<NSRunLoop> runLoop = new AtomicReference<>();
        final CountDownLatch ready = new CountDownLatch(1);
        final Thread[] loopThread = new Thread[1];

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loopThread[0] = Thread.currentThread();
                // The loop is fetched on the thread that will run it, then handed to the test
                // through the atomic reference.
                runLoop.set(NSRunLoop.getCurrentRunLoop());
                ready.countDown();
                // Blocks this thread until stop() is called. "returned" is logged only after run()
                // comes back.
                NSRunLoop.run();
                events.add("returned");
            }
        });
        thread.start();
        assertTrue(ready.await(5, TimeUnit.SECONDS));

        // All three runnables are posted from the test thread, and they must run in posting order
        // on the loop thread.
        for (final String name : new String[]{"first", "second", "third"}) {
            runLoop.get().post(new Runnable() {
                @Override
                public void run() {
                    // An entry gets "@other" if it ran on any other thread, which would break the
                    // expected list.
                    events.add(name + (Thread.currentThread() == loopThread[0] ? "" : "@other"));
                    if (name.equals("third")) {
                        runLoop.get().stop();
                        // Work posted after stop() is dropped, not run.
                        runLoop.get().post(new Runnable() {
                            @Override
                            public void run() {
                                events.add("late");
                            }
                        });
                    }
                }
            });
        }
        // The wait is bounded: if the loop never stops, the thread is still alive and the next
        // assertion fails.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // "late" is absent because the post after stop() never ran, and "returned" comes right
        // after "third".
        assertEquals(Arrays.asList("first", "second", "third", "returned"), events);
    }

    @Test
    public void aStoppedLoopRunsAgainForTheNextOperationOfTheSameThread() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        NSOperationQueue queue = new NSOperationQueue();
        // With single operation mode set, the test expects both operations to run on one thread
        // and checks this through the threads list.
        queue.setSingleOperationMode(true);
        final CountDownLatch done = new CountDownLatch(2);
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

        for (final String name : new String[]{"one", "two"}) {
            queue.addOperation(new Runnable() {
                @Override
                public void run() {
                    threads.add(Thread.currentThread());
                    // Each operation posts to its own thread's loop and then runs it. The posted
                    // work stops the loop, so run() returns and the latch counts down.
                    final NSRunLoop runLoop = NSRunLoop.getCurrentRunLoop();
                    runLoop.post(new Runnable() {
                        @Override
                        public void run() {
                            events.add(name);
                            runLoop.stop();
                        }
                    });
                    NSRunLoop.run();
                    done.countDown();
                }
            });
        }
        // Both operations must finish. The second one would hang here if a stopped loop could not
        // run again on the same thread.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("one", "two"), events);
        assertEquals(threads.get(0), threads.get(1));
    }

    @Test
    public void onTheMainThreadWorkGoesToTheMainLooper() {
        final List<String> events = new ArrayList<>();
        // This is called on the test's main thread, so the loop is backed by the main Looper.
        NSRunLoop runLoop = NSRunLoop.getCurrentRunLoop();
        runLoop.post(new Runnable() {
            @Override
            public void run() {
                events.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
            }
        });
        // run() does not block a thread whose Looper already serves the work.
        NSRunLoop.run();
        assertTrue(events.isEmpty());
        // Idling the shadow main looper runs the queued work, which then finds itself on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main"), events);
    }
}
