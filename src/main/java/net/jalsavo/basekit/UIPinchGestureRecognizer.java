/*
 * Pinch gesture recognizer that feeds touch events to a platform ScaleGestureDetector and calls
 * the action on each scale step. onTouchEvent first stores the event. When the recognizer is
 * enabled and the delegate allows it, the event goes to the detector. The detector's onScale
 * callback cancels the owner's ordinary touch handling with that stored event and then invokes the
 * action.
 */
package net.jalsavo.basekit;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class UIPinchGestureRecognizer extends UIGestureRecognizer implements ScaleGestureDetector.OnScaleGestureListener {

    //------------------------------------------------------------
    //
    //     Public Interface
    //
    //------------------------------------------------------------

    public float getScale() {
        // The factor covers only the latest step, not the whole pinch: fingers moving from 100 to
        // 110 px apart give 1.1.
        return mScaleGestureDetector.getScaleFactor();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector keep reporting this gesture.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // mLastEvent is the event that onTouchEvent is feeding right now, because the detector
        // calls back while it handles that event.
        mOwner.cancelTouchEvent(mLastEvent);
        invokeAction();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mLastEvent = e;
        if (mEnabled) {
            if (this.mDelegate != null && this.mDelegate.gestureRecognizerShouldReceiveTouch(this, e) == false) {
                return false;
            }
            return mScaleGestureDetector.onTouchEvent(e);
        } else {
            return false;
        }
    }

    //------------------------------------------------------------
    //
    //     Private Fields
    //
    //------------------------------------------------------------

    private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(BaseKit.getApplication(), this);
}
