/*
 * Turns the long-press callback and the raw touch stream into a Begin, Changed, Ended or Cancelled
 * sequence for one gesture. onLongPress starts the gesture. Later MOVE, UP and CANCEL events in
 * onTouchEvent move the state on only after it has reached Begin or Changed, and each step calls
 * invokeAction. Every event is then passed to the base class.
 */
package net.jalsavo.basekit;

import android.view.MotionEvent;

public class UILongPressGestureRecognizer  extends UIGestureRecognizer {
    /**
     * Cleared on DOWN and set on UP or CANCEL, so a long-press callback that arrives after the
     * finger has lifted starts no gesture.
     */
    private boolean mIgnoreTouch;

    @Override
    public void onLongPress(MotionEvent e) {
        if (mEnabled && !mIgnoreTouch) {
            mState = State.Begin;
            invokeAction();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        int action = e.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mIgnoreTouch = false;
                break;
            case MotionEvent.ACTION_UP:
                mIgnoreTouch = true;
                // A press released before the long-press callback never reached Begin, so it ends
                // quietly with no action.
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Ended;
                    invokeAction();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIgnoreTouch = true;
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Cancelled;
                    invokeAction();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Changed;
                    invokeAction();
                }
                break;
        }

        return super.onTouchEvent(e);
    }
}
