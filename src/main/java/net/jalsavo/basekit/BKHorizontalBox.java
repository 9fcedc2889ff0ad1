/*
 * Lays out its child views in a single row, each centred vertically and kept at its own size. Each
 * layout pass rebuilds the item list from the current children, skips hidden ones, and places the
 * rest left to right. The gap between items is fixed, or stretched to fill the width when the
 * alignment is DEFAULT and the spacing is 0.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Rect;

public class BKHorizontalBox extends BKView {

    public enum Alignment {
        DEFAULT,
        LEFT,
        CENTER,
        RIGHT
    };

    /**
     * Refilled from the children, in child order, on every layout pass.
     */
    private ArrayList<View> mItems;
    private float mItemSpacing; // default = 0
    private Alignment mAlignment; // default = DEFAULT

    public BKHorizontalBox(Context context) {
        super(context);
    }

    public BKHorizontalBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKHorizontalBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKHorizontalBox(Context context, Rect frame) {
        super(context, frame);
    }

    public Alignment getAlignment() {
        return mAlignment;
    }

    public float getItemSpacing() {
        return mItemSpacing;
    }

    public ArrayList<View> getItems() {
        return mItems;
    }

    public ArrayList<View> getVisibleItems() {
        ArrayList<View> visibleItems = new ArrayList<>();
        for (View view : mItems) {
            if (UIView.isHidden(view) == false) {
                visibleItems.add(view);
            }
        }
        return visibleItems;
    }

    public float getWidthOfItems(ArrayList<View> views) {
        float width = 0;
        for (View view : views) {
            width += UIView.getBounds(view).width;
        }
        return width;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mAlignment = BKHorizontalBox.Alignment.DEFAULT;
        mItemSpacing = 0;
        mItems = new ArrayList<>();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        mItems.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            mItems.add(child);
        }
        ArrayList<View> visibleItems = getVisibleItems();
        // With no visible items, nothing is positioned.
        if (visibleItems.size() > 0) {
            layoutVisibleItems(visibleItems);
        }
    }

    public void layoutVisibleItems(ArrayList<View> visibleItems) {
        float width = getWidthOfItems(visibleItems);
        float spacing = mItemSpacing;
        // With default alignment and no spacing, spread items over the full width
        if (mAlignment == Alignment.DEFAULT && mItemSpacing == 0) {
            // Example: width 300 and items of 40, 60 and 80 (180 in all) give a gap of (300 - 180)
            // / 2 = 60, so the last item ends at 300.
            spacing = (getBounds().width - width) / (visibleItems.size() - 1);
        }
        float x = 0;
        if (mAlignment == Alignment.CENTER) {
            width += spacing * (visibleItems.size() - 1);
            // Example: width 300, items totalling 180, spacing 10 and 3 items give a total of 200,
            // so x starts at 50.
            x = (getBounds().width - width) / 2;
        }
        if (mAlignment == Alignment.RIGHT) {
            width += spacing * (visibleItems.size() - 1);
            // Example: with the same numbers, x starts at 300 - 200 - 10 = 90, so the last item
            // ends at 290.
            x = getBounds().width - width - spacing;
        }
        for (View visibleItem : visibleItems) {
            // Vertical centring: a 20-high item in a 50-high box gets y = 15.
            float y = (getBounds().height - UIView.getBounds(visibleItem).height) / 2;
            UIView.setFrame(visibleItem, new Rect(x, y, UIView.getBounds(visibleItem).width, UIView.getBounds(visibleItem).height));
            x += UIView.getBounds(visibleItem).width + spacing;
        }
    }

    public void setAlignment(Alignment alignment) {
        mAlignment = alignment;
    }

    public void setItemSpacing(float itemSpacing) {
        mItemSpacing = itemSpacing;
    }

    public void setItems(ArrayList<View> items) {
        mItems = NSArray.getSortedArray(items);
    }
}
