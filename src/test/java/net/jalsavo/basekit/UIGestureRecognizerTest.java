/*
 * Tests of UILongPressGestureRecognizer fed synthetic MotionEvents through
 * UIView.handleTouchEvent, with the view in no window. Target records the recognizer's state on
 * each action call. The action is registered by the method name string, so renaming
 * didLongPressWithGestureRecognizer without updating that string breaks the link. pressAndRelease
 * sends a down, advances the main looper's clock past the system long-press timeout, then sends an
 * up at the same point.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.basekit.graphics.Rect;

/**
 * Touches reach a view's recognizers through UIView.handleTouchEvent; a recognized gesture calls
 * the target's action, a public method taking a UIGestureRecognizer.
 */
@RunWith(RobolectricTestRunner.class)
public class UIGestureRecognizerTest {

    public static class Target {
        /**
         * States in the order the action was called, one entry per call.
         */
        final ArrayList<UIGestureRecognizer.State> states = new ArrayList<>();

        public void didLongPressWithGestureRecognizer(UIGestureRecognizer recognizer) {
            states.add(recognizer.getState());
        }
    }

    private UIView mView;
    private UILongPressGestureRecognizer mRecognizer;
    private Target mTarget;

    @Before
    public void setUp() {
        mView = new UIView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100));
        mRecognizer = new UILongPressGestureRecognizer();
        mTarget = new Target();
        mRecognizer.addTargetWithAction(mTarget, "didLongPressWithGestureRecognizer");
        mView.addGestureRecognizer(mRecognizer);
    }

    private void pressAndRelease() {
        long down = SystemClock.uptimeMillis();
        mView.handleTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Waiting 100 ms beyond getLongPressTimeout makes the press count as long. The up event
        // then arrives only after that time has passed.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        long up = SystemClock.uptimeMillis();
        // The up keeps the down time and the same position, so it ends the same gesture without
        // any movement.
        mView.handleTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void longPressCallsTheActionOnBeginAndOnEnd() {
        pressAndRelease();

        // Exactly two calls, one when the press is recognized and one on release; the down itself
        // does not call the action.
        assertEquals(2, mTarget.states.size());
        assertEquals(UIGestureRecognizer.State.Begin, mTarget.states.get(0));
        assertEquals(UIGestureRecognizer.State.Ended, mTarget.states.get(1));
    }

    @Test
    public void disabledOrRefusedRecognizerCallsNothing() {
        // A disabled recognizer receives the same touches but must not call the action.
        mRecognizer.setEnabled(false);
        pressAndRelease();
        assertTrue(mTarget.states.isEmpty());

        mRecognizer.setEnabled(true);
        // A delegate that refuses every touch blocks the gesture even though the recognizer is
        // enabled again.
        mRecognizer.setDelegate(new UIGestureRecognizer.Delegate() {
            @Override
            public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent touch) {
                return false;
            }
        });
        pressAndRelease();
        assertTrue(mTarget.states.isEmpty());
    }
}
