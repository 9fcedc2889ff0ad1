/*
 * A tab bar view that keeps a sorted list of buttons and marks one as selected: a press finds the
 * pressed button's position, selects it and tells the delegate, and the stored index is reapplied
 * whenever the button list is replaced.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Rect;

public class BKTabMenuView extends BKView {
    private ArrayList<UIButton> mButtons;
    private int mSelectIndex;
    private Delegate mDelegate;

    public interface Delegate {
        void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView sender, int index);
    }

    /** 인스턴스 메소드
     */
    public BKTabMenuView(Context context) {
        super(context);
    }

    public BKTabMenuView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTabMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTabMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        mButtons = new ArrayList<UIButton>();
    }

    public ArrayList<UIButton> getButtons() {
        return this.mButtons;
    }

    public void setButtons(ArrayList<UIButton> buttons) {
        // The list becomes a sorted version, and the stored index is reselected so the same
        // position stays selected across a new set of buttons.
        this.mButtons = NSArray.getSortedArray(buttons);
        this.selectMenuAtIndex(mSelectIndex);
    }

    public void menuButtonPressed(View sender) {
        // The index is the sender's position in the sorted list, not in the view hierarchy.
        int index = mButtons.indexOf(sender);
        this.selectMenuAtIndex(index);
        mDelegate.tabMenuViewDidSelectMenuAtIndex(this, index);
    }

    public void selectMenuAtIndex(int index) {
        // The index is stored even when out of range: index 3 with 2 buttons changes no button,
        // yet a later setButtons with 4 buttons selects the fourth.
        mSelectIndex = index;
        if (index < mButtons.size()) {
            for (View subview : mButtons) {
                subview.setSelected(false);
            }
            View view = mButtons.get(index);
            if (view != null) {
                view.setSelected(true);
            }
        }
    }

    public void deselectMenuAtIndex(int index) {
        // Clears the stored index whatever index is passed, but unselects only that button.
        mSelectIndex = BaseKit.NotFound;
        if (index < mButtons.size()) {
            View view = mButtons.get(index);
            if (view != null) {
                view.setSelected(false);
            }
        }
    }

    public int getSelectIndex() {
        return this.mSelectIndex;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }
}
