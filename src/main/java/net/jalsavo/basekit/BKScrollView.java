package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.jalsavo.basekit.graphics.Rect;

/**
 * Scroll view that also passes touches to the next responder whenever it is not dragging its own
 * content.
 */
public class BKScrollView extends UIScrollView {
    private boolean mNeedsToRelayTouches;

    public BKScrollView(Context context) {
        super(context);
        initAttributes();
        initSubviews();
    }

    public BKScrollView(Context context, AttributeSet set) {
        super(context, set);
        initAttributes();
        initSubviews();
    }

    public BKScrollView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initAttributes();
        initSubviews();
    }

    public BKScrollView(Context context, Rect frame) {
        super(context, frame);
        initAttributes();
        initSubviews();
    }

    /**
     * Stops a running deceleration by setting the current content offset without animation.
     */
    public void cancelDeceleration() {
        if(isDecelerating()) {
            // Setting the current offset without animation stops the deceleration where it is.
            setContentOffset(getContentOffset(), false);
        }
    }

    /**
     * Called by every constructor before {@link #initSubviews()}. The default implementation
     * does nothing; subclasses may override it.
     */
    public void initAttributes() {
    }

    /**
     * Called by every constructor right after {@link #initAttributes()}. The default
     * implementation does nothing; subclasses may override it.
     */
    public void initSubviews() {
    }

    // region UIView

    @Override
    public void touchesBegan(MotionEvent e) {
        super.touchesBegan(e);

        // The flag records that the next responder saw this begin, so the matching end or cancel
        // is also sent even if dragging starts in between.
        if(!isDragging() || !isScrollEnabled()) {
            getNextResponder().touchesBegan(e);
            mNeedsToRelayTouches = true;
        }
    }

    @Override
    public void touchesCancelled(MotionEvent e) {
        super.touchesCancelled(e);

        // Forwards when not dragging, or when the begin was forwarded, so the next responder gets
        // a closing event for each begin it received.
        if(!isDragging() || mNeedsToRelayTouches) {
            getNextResponder().touchesCancelled(e);
            // Reset so the next touch sequence starts unflagged.
            mNeedsToRelayTouches = false;
        }
    }

    @Override
    public void touchesEnded(MotionEvent e) {
        super.touchesEnded(e);

        if(!isDragging() || mNeedsToRelayTouches) {
            getNextResponder().touchesEnded(e);
            mNeedsToRelayTouches = false;
        }
    }

    @Override
    public void touchesMoved(MotionEvent e) {
        super.touchesMoved(e);

        // Uses the same test as touchesBegan and does not look at the relay flag.
        if(!isDragging() || !isScrollEnabled()) {
            getNextResponder().touchesMoved(e);
        }
    }

    // endregion
}
