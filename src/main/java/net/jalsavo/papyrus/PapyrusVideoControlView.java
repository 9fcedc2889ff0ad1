/*
 * Scroll view that registers four single-finger swipe recognizers, one each for left, right, up
 * and down, when its attributes are initialized. Every recognized swipe goes to
 * didSwipeWithGestureRecognizer, which passes the swipe direction on to the delegate. getDelegate
 * casts the stored delegate to this class's Delegate type, which extends the SBML view delegate
 * with the swipe callback.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UISwipeGestureRecognizer;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusVideoControlView extends PapyrusSbmlScrollView {
    public interface Delegate extends PapyrusSbmlView.Delegate {
        public void videoControlViewDidSwipeToDirection(PapyrusVideoControlView sender, UISwipeGestureRecognizer.SwipeGestureDirection direction);
    }

    public PapyrusVideoControlView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        this.initSwipeRecognizer();
    }

    /**
     * Each recognizer names "didSwipeWithGestureRecognizer" as its action string, so that string
     * must stay in step with the method name below. Each direction needs its own recognizer
     * because each one is set to a single direction.
     */
    private void initSwipeRecognizer() {
        UISwipeGestureRecognizer swipeLeftRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer swipeRightRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer swipeUpRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer swipeDownRecognizer = new UISwipeGestureRecognizer();

        swipeLeftRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        swipeLeftRecognizer.setNumberOfTouchesRequired(1);
        swipeLeftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeLeftRecognizer);

        swipeRightRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        swipeRightRecognizer.setNumberOfTouchesRequired(1);
        swipeRightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeRightRecognizer);

        swipeUpRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
        swipeUpRecognizer.setNumberOfTouchesRequired(1);
        swipeUpRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeUpRecognizer);

        swipeDownRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        swipeDownRecognizer.setNumberOfTouchesRequired(1);
        swipeDownRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeDownRecognizer);
    }

    @Override
    public Delegate getDelegate() {
        return (Delegate)super.getDelegate();
    }

    /**
     * Taking the narrower Delegate type here keeps the cast in getDelegate valid for delegates
     * that are set through this method.
     */
    public void setDelegate(Delegate newDelegate) {
        super.setDelegate(newDelegate);
    }

    /**
     * The cast holds because only UISwipeGestureRecognizer instances are registered with this
     * action. Swipes are dropped while there is no delegate.
     */
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        UISwipeGestureRecognizer swipeRecognizer = (UISwipeGestureRecognizer)gestureRecognizer;
        if (this.getDelegate() != null) {
            this.getDelegate().videoControlViewDidSwipeToDirection(this, swipeRecognizer.getDirection());
        }
    }
}
