/*
 * Drives BKPinchZoomView's touch handlers with synthetic two-finger MotionEvents and captures the
 * transform the view applies. setTransform is overridden to keep the last transform in a one-slot
 * array, so the test sees exactly what the view computes. A base view, a delegate with empty
 * callbacks and pinch enabling are all set before the first touch arrives.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.graphics.Rect;

/**
 * A two-finger move gives the view one transform that moves, scales and rotates it together.
 */
@RunWith(RobolectricTestRunner.class)
public class BKPinchZoomViewTest {

    /**
     * Builds one MotionEvent carrying two pointers, with ids 0 and 1, at the given points. The
     * other obtain arguments are zero times, meta state, button state and flags, with x and y
     * precision of 1.
     */
    private static MotionEvent twoFingers(int action, float x1, float y1, float x2, float y2) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = { { x1, y1 }, { x2, y2 } };
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fingersMovedApartMoveAndScaleTheView() {
        Context context = RuntimeEnvironment.getApplication();
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        // The final one-element array lets the anonymous subclass hand the transform out to the
        // test.
        final CGAffineTransform[] transform = new CGAffineTransform[1];
        BKPinchZoomView view = new BKPinchZoomView(context, new Rect(0, 0, 100, 100)) {
            @Override
            public void setTransform(CGAffineTransform t) {
                transform[0] = t;
            }
        };
        view.setBaseView(new UIView(context, new Rect(0, 0, 320, 480)));
        view.setDelegate(new BKPinchZoomView.Delegate() {
            public void zoomViewPinchBegunWithEvent(BKPinchZoomView zoomView, MotionEvent event) {
            }

            public void zoomViewPinchEndedWithEvent(BKPinchZoomView zoomView, MotionEvent event) {
            }
        });
        view.setPinchEnabled(true);

        // The fingers start 100 apart on the x axis and end 200 apart, and the first finger stays
        // at the origin.
        view.touchesBegan(twoFingers(MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 0));
        view.touchesMoved(twoFingers(MotionEvent.ACTION_MOVE, 0, 0, 200, 0));
        // Twice as far apart: the view doubles, and its center (50,50) follows the fingers to (100,100).
        assertEquals(2, transform[0].a, 0.001);
        // tx and ty are the centre's shift, 100 - 50 = 50 on each axis.
        assertEquals(50, transform[0].tx, 0.001);
        assertEquals(50, transform[0].ty, 0.001);
    }
}
