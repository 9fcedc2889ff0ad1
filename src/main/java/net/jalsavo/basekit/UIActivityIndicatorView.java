/*
 * Wraps a hidden indeterminate ProgressBar in a view sized to the bar's natural measured size,
 * shown by startAnimating.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import net.jalsavo.basekit.graphics.Rect;

/**
 * A spinning indicator: an indeterminate ProgressBar of the given style attribute (e.g.
 * android.R.attr.progressBarStyleLargeInverse), sized to that style's own size.
 */
public class UIActivityIndicatorView extends UIView {

    private final ProgressBar mProgressBar;

    public UIActivityIndicatorView(Context context, int styleAttr) {
        super(context, new Rect(0, 0, 0, 0));

        mProgressBar = new ProgressBar(context, null, styleAttr);
        mProgressBar.setIndeterminate(true);
        // The bar stays hidden until startAnimating makes it visible.
        mProgressBar.setVisibility(View.INVISIBLE);
        // Unspecified specs let the bar report the size its style asks for.
        mProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        Rect bounds = new Rect(0, 0, mProgressBar.getMeasuredWidth(), mProgressBar.getMeasuredHeight());
        // The zero frame given to super is replaced once that size is known.
        setFrame(bounds);
        addView(mProgressBar);
        UIView.setFrame(mProgressBar, bounds);
        // The bar fills the view and follows it when the frame later changes.
        UIView.setAutoresizingMask(mProgressBar, UIViewAutoresizingFlexibleSize);
    }

    public void startAnimating() {
        mProgressBar.setVisibility(View.VISIBLE);
    }
}
