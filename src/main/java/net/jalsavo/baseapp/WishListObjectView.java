package net.jalsavo.baseapp;

import android.content.Context;

import net.jalsavo.basekit.graphics.Rect;

/**
 * Adds no behaviour of its own; everything comes from ShowcaseObjectView.
 */
public class WishListObjectView extends ShowcaseObjectView {
    public WishListObjectView(Context context, Rect frame) {
        super(context, frame);
    }
}
