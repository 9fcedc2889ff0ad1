package net.jalsavo.basekit;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;

/**
 * Base of the recognizers. Touches reach it through UIView.handleTouchEvent; the GestureDetector
 * calls the SimpleOnGestureListener methods the subclasses override, and those call
 * invokeAction.
 */
public class UIGestureRecognizer extends GestureDetector.SimpleOnGestureListener {

    public interface Delegate {
        boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent touch);
    }

    public enum State {
        Possible, Begin, Changed, Ended, Cancelled
    }

    protected GestureDetector mGestureDetector;
    protected UIView mOwner;
    protected boolean mEnabled;
    protected State mState;
    protected MotionEvent mLastEvent;
    protected Delegate mDelegate;

    private final ArrayList<Object> mTargets = new ArrayList<Object>();
    private final ArrayList<String> mActions = new ArrayList<String>();

    public UIGestureRecognizer() {
        mGestureDetector = new GestureDetector(BaseKit.getApplication(), this);
        mEnabled = true;
        mState = State.Possible;
    }

    /**
     * The action is the name of a public method of the target that takes one
     * UIGestureRecognizer, e.g. didTapWithGestureRecognizer(UIGestureRecognizer).
     */
    public void addTargetWithAction(Object target, String action) {
        mTargets.add(target);
        mActions.add(action);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * The location of the last touch this recognizer saw, in the coordinates of view.
     */
    public Point getLocationInView(View view) {
        return UIView.getLocationInView(mLastEvent, view);
    }

    public State getState() {
        return mState;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setOwner(UIView owner) {
        mOwner = owner;
    }

    /**
     * A disabled recognizer, or one whose delegate refuses the touch, leaves the event to the
     * owner. The event is copied, since the one passed in is recycled after dispatch and a tap is
     * confirmed later.
     */
    public boolean onTouchEvent(MotionEvent event) {
        mLastEvent = MotionEvent.obtain(event);
        if (!mEnabled) {
            return false;
        }
        if (mDelegate != null && !mDelegate.gestureRecognizerShouldReceiveTouch(this, event)) {
            return false;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Calls each target's action with this recognizer. A missing method or an exception in the
     * action is printed, and the remaining targets are still called.
     */
    protected void invokeAction() {
        for (int i = 0; i < mTargets.size(); i++) {
            Object target = mTargets.get(i);
            try {
                Method method = target.getClass().getMethod(mActions.get(i), UIGestureRecognizer.class);
                method.invoke(target, this);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
