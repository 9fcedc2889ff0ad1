/*
 * Tests of BKAnimator.animateWithDuration on a 400 by 400 root view holding a 100 by 100 child,
 * both built in setUp on a Robolectric activity registered as the topmost one. Time moves only
 * when ShadowLooper idles the main looper. So assertions right after the call see the state before
 * any frame has run, and those after idling see the end state and the completion.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.basekit.graphics.Rect;

/**
 * A block animation (BKAnimator) records the frames its block sets, starts the views on screen
 * from where they were and ends them where the block put them, then calls the completion.
 */
@RunWith(RobolectricTestRunner.class)
public class UIAnimationTest {
    private Activity mActivity;
    private UIView mRoot;
    private UIView mChild;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseKit.setTopmostActivity(mActivity);
        mRoot = new UIView(mActivity, new Rect(0, 0, 400, 400));
        mChild = new UIView(mActivity, new Rect(0, 0, 100, 100));
        mRoot.addView(mChild);
        mActivity.setContentView(mRoot);
        // Drains the main looper so work queued during setup does not run inside a test's timed
        // idling.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void frameMovesFromTheOldToTheNewValueThenCompletes() {
        final boolean[] readyInBlock = { false };
        final Object[] finished = { null };

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                readyInBlock[0] = UIAnimation.isReadyToAnimate();
                mChild.setFrame(new Rect(200, 0, 100, 100));
            }
        }, new RunBlock() {
            @Override
            public void run(Object arg) {
                finished[0] = arg;
            }
        });

        assertTrue(readyInBlock[0]);
        assertFalse(UIAnimation.isReadyToAnimate());
        // Right after the call the child still reports x 0, though the block set 200; it only
        // reports 200 after the duration has passed.
        assertEquals(0f, mChild.getFrame().x, 0.5f);
        assertEquals(null, finished[0]);

        // 500 ms is longer than the 300 ms duration, so both the animation and its completion have
        // run by the next line.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(200f, mChild.getFrame().x, 0.5f);
        // The completion receives Boolean.TRUE as its argument when the animation finishes.
        assertEquals(Boolean.TRUE, finished[0]);
    }

    @Test
    public void viewNotOnScreenBeforeTheBlockKeepsItsNewFrame() {
        final UIView added = new UIView(mActivity, new Rect(0, 0, 10, 10));

        // This overload takes no completion block.
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mRoot.addView(added);
                added.setFrame(new Rect(50, 60, 10, 10));
            }
        });

        // A view added inside the block had no earlier on-screen frame, so it reports the new
        // frame at once, with no looper idling.
        assertEquals(50f, added.getFrame().x, 0.5f);
        assertEquals(60f, added.getFrame().y, 0.5f);
    }
}
