/*
 * Tap recognizer that runs its action on a confirmed single tap or a double tap, when both the
 * finger count and the required tap count match. The double-tap callback is registered on the
 * gesture detector only when two taps are set. On a match it cancels the owner's touch event
 * before invoking the action and reports the event as handled.
 */
package net.jalsavo.basekit;

import android.view.MotionEvent;

public class UITapGestureRecognizer extends UIGestureRecognizer {

        public int getNumberOfTapsRequired() { return mNumberOfTapsRequired; }
        public int getNumberOfTouchesRequired() { return mNumberOfTouchesRequired; }

        public void setNumberOfTapsRequired(int aNumber) {
                mNumberOfTapsRequired = aNumber;

                // Only a value of 2 registers the double-tap listener; other values leave
                // registration as it was.
                if (aNumber == 2)
                        mGestureDetector.setOnDoubleTapListener(this);
        }

        public void setNumberOfTouchesRequired(int aNumber) { mNumberOfTouchesRequired = aNumber; }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only when the event's pointer count equals the required touches and
                // exactly one tap is required; otherwise returns false so the event is not treated
                // as handled.
                if (mNumberOfTouchesRequired == e.getPointerCount() &&
                        mNumberOfTapsRequired == 1) {
                        mOwner.cancelTouchEvent(e);
                        invokeAction();
                        return true;
                } else {
                        return false;
                }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
                if (mNumberOfTouchesRequired == e.getPointerCount() &&
                        mNumberOfTapsRequired == 2) {
                        mOwner.cancelTouchEvent(e);
                        invokeAction();
                        return true;
                } else {
                        return false;
                }
        }

        private int mNumberOfTapsRequired = 1;
        private int mNumberOfTouchesRequired = 1;
}
