/*
 * A transparent overlay that turns taps and swipes into delegate callbacks. initAttributes
 * attaches 4 tap recognizers (single and double tap for one or two fingers) and 12 swipe
 * recognizers (four directions for one to three fingers). Each recognizer calls a handler by
 * method name, and the handler reports the recognizer's configured direction, tap count and finger
 * count to the delegate when one is set. The reported counts are the ones each recognizer
 * requires, not values measured from the touch.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UISwipeGestureRecognizer;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusBlindControlView extends BKView {

    /* ===== TYPES ===== */

    public interface Delegate {
        /**
         * Both callbacks pass the required touch count of the recognizer that fired.
         */
        void blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView view, int numberOfTaps, int numberOfTouches);
        void blindControlDidSwipeWithDirection(PapyrusBlindControlView view, UISwipeGestureRecognizer.SwipeGestureDirection direction, int numberOfTouches);
    }

    /* ===== FIELDS ===== */

    private Delegate mDelegate;

    /* ===== CONSTRUCTOR ===== */

    public PapyrusBlindControlView(Context context, Rect frame) {
        super(context, frame);
    }

    /* ===== PRIVATE METHODS ===== */

    private void initSwipeRecognizer() {
        // One pass per finger count from 1 to 3, each adding recognizers for all four directions,
        // 12 in total.
        for (int n = 1; n <= 3; n++) {
            UISwipeGestureRecognizer recognizerLeft = new UISwipeGestureRecognizer();
            UISwipeGestureRecognizer recognizerRight = new UISwipeGestureRecognizer();
            UISwipeGestureRecognizer recognizerUp = new UISwipeGestureRecognizer();
            UISwipeGestureRecognizer recognizerDown = new UISwipeGestureRecognizer();

            recognizerLeft.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
            recognizerLeft.setNumberOfTouchesRequired(n);
            // The action is named by a string, so it must match the public handler method below.
            recognizerLeft.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
            addGestureRecognizer(recognizerLeft);

            recognizerRight.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
            recognizerRight.setNumberOfTouchesRequired(n);
            recognizerRight.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
            addGestureRecognizer(recognizerRight);

            recognizerUp.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
            recognizerUp.setNumberOfTouchesRequired(n);
            recognizerUp.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
            addGestureRecognizer(recognizerUp);

            recognizerDown.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
            recognizerDown.setNumberOfTouchesRequired(n);
            recognizerDown.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
            addGestureRecognizer(recognizerDown);
        }
    }

    private void initTapRecognizer() {
        // One pass per finger count from 1 to 2, each adding a single-tap and a double-tap
        // recognizer, 4 in total.
        for (int n = 1; n <= 2; n++) {
            UITapGestureRecognizer recognizerTap = new UITapGestureRecognizer();
            UITapGestureRecognizer recognizerDoubleTap = new UITapGestureRecognizer();

            recognizerTap.setNumberOfTapsRequired(1);
            recognizerTap.setNumberOfTouchesRequired(n);
            recognizerTap.addTargetWithAction(this, "didTapWithGestureRecognizer");
            addGestureRecognizer(recognizerTap);

            recognizerDoubleTap.setNumberOfTapsRequired(2);
            recognizerDoubleTap.setNumberOfTouchesRequired(n);
            recognizerDoubleTap.addTargetWithAction(this, "didTapWithGestureRecognizer");
            addGestureRecognizer(recognizerDoubleTap);
        }
    }

    /* ===== BUTTON ACTIONS ===== */

    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        // The cast holds because only swipe recognizers target this handler.
        UISwipeGestureRecognizer swipeRecognizer = (UISwipeGestureRecognizer)gestureRecognizer;

        if (mDelegate != null) {
            // Example: a two-finger left swipe reports LEFT with 2 touches.
            mDelegate.blindControlDidSwipeWithDirection(PapyrusBlindControlView.this, swipeRecognizer.getDirection(), swipeRecognizer.getNumberOfTouchesRequired());
        }
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        UITapGestureRecognizer tapRecognizer = (UITapGestureRecognizer)gestureRecognizer;

        if (mDelegate != null) {
            // Example: a one-finger double tap reports 2 taps and 1 touch.
            mDelegate.blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView.this, tapRecognizer.getNumberOfTapsRequired(), tapRecognizer.getNumberOfTouchesRequired());
        }
    }

    /* ===== OVERRIDE METHODS ===== */

    public void initAttributes() {
        super.initAttributes();
        // Recognizers are attached during initialisation, so gestures work as soon as the view
        // exists; the clear background keeps content below visible.
        initTapRecognizer();
        initSwipeRecognizer();
        setBackgroundColor(Color.TRANSPARENT);
    }

    /* ===== ACCESSORS ===== */

    public Delegate getDelegate() { return mDelegate; }
    /**
     * With a null delegate, gestures are still recognised but nothing is reported.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}
