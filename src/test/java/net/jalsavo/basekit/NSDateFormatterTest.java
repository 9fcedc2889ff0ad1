/*
 * Holds the shared formatter's monitor while setting GMT and starting a thread that fetches the
 * formatter, then checks, after waiting up to 500 ms for that thread, that the time zone is still
 * GMT.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A shared formatter set up and used under its lock keeps its settings while another thread
 * fetches it.
 */
@RunWith(RobolectricTestRunner.class)
public class NSDateFormatterTest {

    @Test
    public void fetchingTheSharedFormatterWaitsForTheOneUsingIt() throws Exception {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        NSTimeZone gmt = NSTimeZone.getTimeZoneWithAbbreviation("GMT");
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                NSDateFormatter.getSharedFormatter();
            }
        });
        synchronized (formatter) {
            formatter.setTimeZone(gmt);
            other.start();
            other.join(500);
            assertSame(gmt, formatter.getTimeZone());
        }
        // This second join runs outside the lock, so a fetch that was waiting on the monitor can
        // finish before the test ends.
        other.join();
    }
}
