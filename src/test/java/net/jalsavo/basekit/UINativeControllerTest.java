/*
 * Checks that UINativeController passes didEnterBackground and didEnterForeground on to the shared
 * application's delegate, in that order. The shared application outlives a single test. So setUp
 * swaps in a RecordingDelegate, and tearDown puts back whatever delegate was there before.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.delegate.AppDelegate;

/**
 * A native controller going to the background or the foreground tells the application delegate
 * which of the two happened.
 */
@RunWith(RobolectricTestRunner.class)
public class UINativeControllerTest {
    /**
     * Overrides only the two lifecycle callbacks, each logging one tag per call.
     */
    static class RecordingDelegate extends AppDelegate {
        final ArrayList<String> calls = new ArrayList<>();

        @Override
        public void applicationDidEnterBackground(UIApplication application) {
            calls.add("background");
        }

        @Override
        public void applicationWillEnterForeground(UIApplication application) {
            calls.add("foreground");
        }
    }

    private UIApplicationDelegate mSavedDelegate;
    private RecordingDelegate mDelegate;

    @Before
    public void setUp() {
        // Saved so tearDown can restore it; otherwise later tests would still see the recording
        // delegate.
        mSavedDelegate = UIApplication.getSharedApplication().getDelegate();
        mDelegate = new RecordingDelegate();
        UIApplication.getSharedApplication().setDelegate(mDelegate);
    }

    @After
    public void tearDown() {
        UIApplication.getSharedApplication().setDelegate(mSavedDelegate);
    }

    @Test
    public void backgroundAndForegroundReachTheirOwnCallbacks() {
        UINativeController controller = new UINativeController();

        controller.didEnterBackground();
        controller.didEnterForeground();

        // Two entries in this order show that each call reached its own callback once, with no
        // crossover.
        assertEquals(2, mDelegate.calls.size());
        assertEquals("background", mDelegate.calls.get(0));
        assertEquals("foreground", mDelegate.calls.get(1));
    }
}
