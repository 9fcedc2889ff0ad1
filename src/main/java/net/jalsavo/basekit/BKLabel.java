/*
 * Adds content edge insets that pad a label's text. Drawing shrinks the text rect by the insets
 * and measuring grows the fitted size by them, so the two stay in step. onCreateView sets the
 * insets to zero, and both drawing and measuring read them without a null check.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class BKLabel extends UILabel {
    private UIGeometry.UIEdgeInsets mContentEdgeInsets;

    public BKLabel(Context context) {
        super(context);
    }

    public BKLabel(Context context, Rect frame) {
        super(context, frame);
    }

    public BKLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UIGeometry.UIEdgeInsets getContentEdgeInsets() {
        return mContentEdgeInsets;
    }

    public void setContentEdgeInsets(UIGeometry.UIEdgeInsets contentEdgeInsets) {
        mContentEdgeInsets = contentEdgeInsets;
    }

    @Override
    public void drawTextInRect(Canvas canvas, Rect rect) {
        // Width and height each gain 1 after the insets are taken off; with insets of 4 on every
        // side, a 100x20 rect draws its text in 93x13 at (x+4, y+4).
        Rect r = new Rect(
                rect.x + mContentEdgeInsets.left,
                rect.y + mContentEdgeInsets.top,
                rect.width - (mContentEdgeInsets.left + mContentEdgeInsets.right) + 1,
                rect.height - (mContentEdgeInsets.top + mContentEdgeInsets.bottom) + 1
        );
        super.drawTextInRect(canvas, r);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        mContentEdgeInsets = new UIGeometry.UIEdgeInsets(0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public Size getSizeThatFits(Size size) {
        Size s;

        s = super.getSizeThatFits(size);
        // Mirrors drawTextInRect: a fitted size of 50x10 with insets of 4 all round becomes 59x19.
        s = new Size(
                mContentEdgeInsets.left + mContentEdgeInsets.right + s.width + 1,
                mContentEdgeInsets.top + mContentEdgeInsets.bottom + s.height + 1
        );
        return s;
    }
}
