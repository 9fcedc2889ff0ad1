/*
 * Displays a translucent, rounded message panel whose progress sign is a two-image animation. The
 * activity indicator stays visible only when there is no animating image view. Its parts come from
 * one of two paths: onCreateView builds them in code when no attributes are given, and
 * onInflateView finds them by tag. configureSubviews then styles whichever parts were assigned.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKMessageView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIActivityIndicatorView;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusMessageView extends BKMessageView {

    // IBOutlets
    protected UIView mContentView;
    protected UIImageView mAnimatingView;
    protected UIActivityIndicatorView mLoadingView;

    public PapyrusMessageView(Context context) {
        super(context);
    }

    public PapyrusMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusMessageView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Alternates the two named icons with a duration of 375 and starts the animation at once.
     */
    private void initAnimatingView()
    {
        UIImage image1 = UIImage.getResourceImageNamed("bookview_message_icon_00");
        UIImage image2 = UIImage.getResourceImageNamed("bookview_message_icon_01");
        mAnimatingView.setAnimationImages(NSArray.getArrayWithObjects(new UIImage[] { image1, image2 }));
        mAnimatingView.setAnimationDuration(375);
        mAnimatingView.startAnimating();
    }

    @Override
    public void configureSubviews()
    {
        super.configureSubviews();

        // Sets a semi-transparent black background (alpha 200 of 255) with 10dp rounded corners.
        // mContentView must be non-null here, unlike the two optional parts checked below.
        mContentView.setBackgroundColor(Color.argb(200,0,0,0));
        mContentView.setCornerRadius(DisplayUtils.DP2PX(10));

        if (mAnimatingView != null) {
            this.initAnimatingView();

            // While the image animation runs, the activity indicator is hidden, so only one
            // progress sign shows.
            if (mLoadingView != null) {
                mLoadingView.setHidden(true);
            }
        }
    }

    public UIImageView getAnimatingView()
    {
        return mAnimatingView;
    }

    public UIView getContentView()
    {
        return mContentView;
    }

    public UIActivityIndicatorView getLoadingView()
    {
        return mLoadingView;
    }

    @Override
    public void onCreateView(android.util.AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // When built in code, the view makes its own content and image views but leaves the
        // loading view null, so configureSubviews keeps only the image animation.
        if (attrs == null) {
            mContentView = new BKView(this.getContext());
            mAnimatingView = new UIImageView(this.getContext());
        }
    }

    /**
     * An inflated view finds the parts its configureSubviews sets up, as it may be inflated without
     * the reader that hands it its parts.
     */
    @Override
    public void onInflateView()
    {
        super.onInflateView();
        mContentView = (UIView) findViewWithTag("contentView", UIView.class);
        mAnimatingView = (UIImageView) findViewWithTag("animatingView", UIImageView.class);
        // The loading view is looked up without a class argument, unlike the two lookups above.
        mLoadingView = (UIActivityIndicatorView) findViewWithTag("loadingView");
    }

    @Override
    public void release()
    {
        super.release();
    }

    public void setAnimatingView(UIImageView animatingView)
    {
        mAnimatingView = animatingView;
    }

    public void setContentView(UIView contentView)
    {
        mContentView = contentView;
    }

    public void setLoadingView(UIActivityIndicatorView loadingView)
    {
        mLoadingView = loadingView;
    }
}
