/*
 * Progress view that runs initAttributes and initSubviews right after construction from a Context
 * or a frame; the attribute-set constructors leave that to onInflateView, which runs them after
 * the superclass.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;

public class BKProgressView extends UIProgressView {

    public BKProgressView(Context context) {
        super(context);
        initAttributes();
        initSubviews();
    }

    public BKProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKProgressView(Context context, Rect frame) {
        super(context, frame);
        initAttributes();
        initSubviews();
    }

    /**
     * Overridden with an empty body, so release does nothing here.
     */
    @Override
    public void release() {
    }

    @Override
    public void onInflateView() {
        super.onInflateView();
        initAttributes();
        initSubviews();
    }

}
